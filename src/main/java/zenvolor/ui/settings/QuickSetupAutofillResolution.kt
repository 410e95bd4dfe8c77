@file:JvmName("QuickSetupAutofillKt")

package zenvolor.ui.settings

import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType

/**
 * Apply [value] to [current] only when the user has not yet started
 * editing the field. Returns the new value.
 *
 * Rule:
 *  - if user has touched the field, the user's value wins
 *  - if the current value is not blank, it stays as-is
 *  - if the decoded [value] is null/blank, the field stays as-is
 *  - otherwise, return the decoded [value]
 */
fun autofillQuickSetupText(
    current: String,
    touched: Boolean,
    value: String?
): String = if (touched || current.isNotBlank()) current else value?.takeIf { it.isNotBlank() } ?: current

/**
 * Compose a default profile name from the resolved fields.
 * Pure function — does not persist anything.
 *
 * Base name: the trimmed, non-blank parts of "YEAR MAKE MODEL TRIM".
 * If the base is blank, [fallback] is used instead. The result is
 * truncated to 32 characters.
 */
fun quickSetupProfileName(
    year: String,
    make: String,
    model: String,
    trim: String,
    fallback: String
): String {
    // Parts are trimmed and blanks skipped, e.g. "2019", " Ford ", "F-150", "" gives "2019 Ford
    // F-150".
    val base = listOf(year, make, model, trim)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
    val resolved = if (base.isNotBlank()) base else fallback
    // The 32-character cap applies to the fallback as well as the composed name.
    return resolved.take(32)
}

/**
 * Resolve the next value for each auto-fillable field, honoring
 * whether the user already edited it. Lives as a pure function so it
 * can be unit-tested without Compose.
 *
 * Decision matrix (per field):
 *   - User touched this field → keep the current value
 *   - User has not touched this field → adopt the new decoded value,
 *     if there is one
 *
 * Mirrors the [autofillQuickSetupText] rule for individual string fields,
 * extended to enums.
 */
fun resolveQuickSetupAutofill(
    autofill: QuickSetupAutofill,
    currentFuel: FuelType,
    fuelTouched: Boolean,
    currentFuelTypeProvenance: FuelTypeProvenance = FuelTypeProvenance.UNCONFIRMED,
    currentTransmission: TransmissionType,
    transmissionTouched: Boolean,
    currentRedlineInput: String,
    redlineTouched: Boolean,
    redlineFromVin: Boolean
): QuickSetupAutofillResult {
    // If the user hasn't edited the field, let the new decoded value
    // overwrite the current one.
    val nextFuel = if (fuelTouched) currentFuel
        else autofill.fuelType ?: currentFuel
    // VIN-derived provenance is set whenever an untouched field adopts
    // the decoded value. Once the user touches fuel, a new decode no
    // longer overwrites it (user-confirmed wins).
    val nextFuelProvenance = if (fuelTouched) currentFuelTypeProvenance
        else if (autofill.fuelType != null) {
            // This is set whenever an untouched field receives a decoded fuel, even if it equals
            // the current value.
            FuelTypeProvenance.VIN_DERIVED
        } else currentFuelTypeProvenance

    val nextTx = if (transmissionTouched) currentTransmission
        else autofill.transmissionType ?: currentTransmission

    // Redline: only overwrite if (a) user hasn't typed yet AND
    // (b) the current value is blank or came from a previous VIN decode.
    val nextRedlineInput = when {
        redlineTouched -> currentRedlineInput
        autofill.redlineRpm == null -> currentRedlineInput
        // An empty field always takes the decoded redline.
        currentRedlineInput.isBlank() -> autofill.redlineRpm.toString()
        // A value from an earlier decode is replaced. A value the user typed before this flag
        // existed is kept.
        redlineFromVin -> autofill.redlineRpm.toString()
        else -> currentRedlineInput
    }

    // Recompute the "came from VIN" flag from this decode pass.
    val nextRedlineFromVin = when {
        // A touched value belongs to the user, so it is never marked as VIN-derived.
        redlineTouched -> false
        // This stays true even when this decode has no redline, because the input still holds the
        // earlier decoded value.
        redlineFromVin -> true
        else -> autofill.redlineRpm != null && currentRedlineInput.isBlank()
    }

    return QuickSetupAutofillResult(
        fuelType = nextFuel,
        fuelTypeProvenance = nextFuelProvenance,
        transmissionType = nextTx,
        redlineInput = nextRedlineInput,
        redlineFromVin = nextRedlineFromVin
    )
}
