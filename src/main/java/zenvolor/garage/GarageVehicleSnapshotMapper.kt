package zenvolor.garage

/**
 * Conversion helpers between the garage [VehicleSnapshot] and the UI-facing
 * [zenvolor.ui.state.VehicleSnapshot] data class.
 */

/** Maps a garage [VehicleSnapshot] to the UI-facing [zenvolor.ui.state.VehicleSnapshot]. */
internal fun VehicleSnapshot.toUiVehicleSnapshot(): zenvolor.ui.state.VehicleSnapshot =
    zenvolor.ui.state.VehicleSnapshot(
        year = year,
        make = make,
        model = model,
        trim = trim,
        fuelType = fuelType,
        connectorType = connectorType,
        protocolOverride = protocolOverride,
        vehicleType = vehicleType,
        engine = engine,
        weightKg = weightKg,
    )

/**
 * Maps the UI-facing [zenvolor.ui.state.VehicleSnapshot] to the garage [VehicleSnapshot],
 * starting from [existing] so the result keeps [existing]'s VIN and overwrites every field
 * the UI snapshot exposes.
 */
internal fun zenvolor.ui.state.VehicleSnapshot.toGarageVehicleSnapshot(
    existing: VehicleSnapshot = VehicleSnapshot(),
): VehicleSnapshot =
    existing.copy(
        year = year,
        make = make,
        model = model,
        trim = trim,
        fuelType = fuelType,
        connectorType = connectorType,
        protocolOverride = protocolOverride,
        vehicleType = vehicleType,
        engine = engine,
        weightKg = weightKg,
    )
