package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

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
    vinLast8 = vin?.takeLast(8),
    vinFull = if (includeFullVin) vin else null,
    year = year,
    make = make,
    model = model,
    trim = trim,
    engineLiters = engineLiters,
    engineCylinders = engineCylinders,
    fuelTypePrimary = fuelTypePrimary,
    transmissionStyle = transmissionStyle,
    driveType = driveType,
    autofillSource = autofillSource,
    autofillConfidence = autofillConfidence,
    userConfirmed = userConfirmed,
    userEdited = manuallyEdited,
)

/** Lightweight copy of vehicle identity. */
@Serializable
data class VehicleLogSnapshot(
    val profileId: String?,
    val garageSlotId: String?,
    val vinHash: String?,
    val vinLast8: String?,
    val vinFull: String?,
    val year: Int?,
    val make: String?,
    val model: String?,
    val trim: String?,
    val engineLiters: Double?,
    val engineCylinders: Int?,
    val fuelTypePrimary: String?,
    val transmissionStyle: String?,
    val driveType: String?,
    val autofillSource: VehicleAutofillSource?,
    val autofillConfidence: VehicleAutofillConfidence,
    val userConfirmed: Boolean,
    val userEdited: Boolean,
)
