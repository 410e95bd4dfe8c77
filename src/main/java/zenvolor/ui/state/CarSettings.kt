package zenvolor.ui.state

/**
 * The active vehicle's settings as the car settings dialog edits them. Text fields are empty when
 * unset; weight and redline are null when unset.
 */
data class CarSettings(
    val vehicleType: VehicleType = VehicleType.CAR,
    val year: String = "",
    val make: String = "",
    val model: String = "",
    val trim: String = "",
    val engine: String = "",
    val weightKg: Float? = null,
    val fuelType: FuelType = FuelType.UNKNOWN,
    val fuelTypeProvenance: FuelTypeProvenance = FuelTypeProvenance.UNCONFIRMED,
    val transmissionType: TransmissionType = TransmissionType.AUTO,
    val shiftLightEnabled: Boolean = true,
    val redlineRpm: Int? = null,
)

/**
 * Overlays these settings on [base]: blank text and an UNKNOWN fuel type become null, every other
 * field of [base] (connector, protocol override) is kept.
 */
fun CarSettings.toVehicleSnapshot(base: VehicleSnapshot): VehicleSnapshot = base.copy(
    year = year.takeIf { it.isNotBlank() },
    make = make.takeIf { it.isNotBlank() },
    model = model.takeIf { it.isNotBlank() },
    trim = trim.takeIf { it.isNotBlank() },
    fuelType = fuelType.takeIf { it != FuelType.UNKNOWN }?.label,
    vehicleType = vehicleType.name.lowercase(),
    engine = engine.takeIf { it.isNotBlank() },
    weightKg = weightKg,
    transmissionType = transmissionType.name,
)
