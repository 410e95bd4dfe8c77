/*
 * Holds an optional VIN plus year, make, model and trim, each null unless given.
 */
package zenvolor.garage

data class SessionVehicleIdentity(
    val vin: String? = null,
    val detectedYear: Int? = null,
    val detectedMake: String? = null,
    val detectedModel: String? = null,
    val detectedTrim: String? = null
)
