package com.welrivex.dashobd.vehicle.profile

/**
 * Build a [VehicleLogSnapshot] from a live [VehicleProfile].
 *
 * The VIN is passed through [vinHasher]; only its last 8 characters are
 * kept in plaintext as the suffix.
 *
 * @param vinHasher caller-supplied `(plaintext VIN) → hash`.
 * @param includeFullVin when true, the snapshot also carries the full
 *   plaintext VIN. Default false.
 */
fun VehicleProfile.toLogSnapshot(
    vinHasher: (String) -> String,
    includeFullVin: Boolean = false,
): VehicleLogSnapshot = VehicleLogSnapshot(
    profileId = profileId,
    garageSlotId = garageSlotId,
    vinHash = vin?.let(vinHasher),
    vinSuffix = vin?.takeLast(8),
    vinPlaintext = if (includeFullVin) vin else null,
    vehicleYear = year,
    vehicleMake = make,
    vehicleModel = model,
    vehicleTrim = trim,
    engineLiters = engineLiters,
    engineCylinders = engineCylinders,
    fuelTypePrimary = fuelTypePrimary,
    transmissionStyle = transmissionStyle,
    driveType = driveType,
    autofillSource = autofillSource,
    autofillConfidence = autofillConfidence,
    userConfirmed = userConfirmed,
    userEdited = userEdited,
)
