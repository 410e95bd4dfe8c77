package zenvolor.bt

/**
 * A VIN together with the generation of the connection it was read on.
 */
data class ConnectionVehicleIdentitySource(
    val sourceConnectionGeneration: Long,
    val vin: String,
)
