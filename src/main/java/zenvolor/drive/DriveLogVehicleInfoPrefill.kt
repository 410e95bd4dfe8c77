/*
 * Fills empty fields of a DriveLogVehicleInfo from session, OBD and prefill sources, never
 * overwriting a non-blank value already set. Each extension returns the receiver or a copy, so
 * calls can be chained in any order. The first call to set a field wins.
 * engineLayoutFromDescription turns free engine text into an EngineLayout by keyword rules checked
 * in a fixed priority order.
 */
@file:JvmName("DriveLogVehiclePrefillKt")

package zenvolor.drive

import zenvolor.ui.drive.DriveLogFuelType
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.drive.EngineLayout
import java.util.Locale
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

fun DriveLogVehicleInfo.withSessionVinIfEmpty(
    sessionVin: String?,
    currentYear: Int = Clock.System.todayIn(TimeZone.currentSystemDefault()).year,
): DriveLogVehicleInfo {
    // An existing non-blank VIN wins, and withDecodedVin is then not called.
    if (vin.isNotBlank()) return this
    // Locale.US keeps uppercasing independent of the device locale. For example, " abc123 "
    // becomes "ABC123", while null or blank input returns the receiver unchanged.
    val normalizedVin = sessionVin?.trim()?.uppercase(Locale.US).takeUnless { it.isNullOrBlank() } ?: return this
    return copy(vin = normalizedVin).withDecodedVin(currentYear)
}

fun DriveLogVehicleInfo.withObdOdometerIfEmpty(odometerKm: Int?): DriveLogVehicleInfo {
    // Only fills a null odometer; a null or negative reading is ignored, but 0 is accepted.
    if (this.odometerKm != null || odometerKm == null || odometerKm < 0) return this
    return copy(odometerKm = odometerKm)
}

fun DriveLogVehicleInfo.withVehicleIdentityPrefill(prefill: DriveLogVehiclePrefill): DriveLogVehicleInfo {
    // A blank detail becomes null, so it neither sets engineDetail nor feeds layout detection.
    val prefillEngineDescription = prefill.engineDetail?.trim()?.takeUnless { it.isBlank() }
    // Current values are kept but come back trimmed. The VIN stays an empty string if both sides
    // are blank.
    return copy(
        vin = vin.ifBlank { prefill.vin?.trim()?.uppercase(Locale.US).orEmpty() },
        year = year.takeUnlessNullOrBlank() ?: prefill.year.takeUnlessNullOrBlank(),
        make = make.takeUnlessNullOrBlank() ?: prefill.make.takeUnlessNullOrBlank(),
        model = model.takeUnlessNullOrBlank() ?: prefill.model.takeUnlessNullOrBlank(),
        trim = trim.takeUnlessNullOrBlank() ?: prefill.trim.takeUnlessNullOrBlank(),
        fuelType = fuelType ?: DriveLogFuelType.fromLabelOrNull(prefill.fuelType),
        engineLayout = engineLayout ?: engineLayoutFromDescription(prefillEngineDescription),
        engineDetail = engineDetail.takeUnlessNullOrBlank() ?: prefillEngineDescription,
    )
}

/**
 * Trims, then maps null, empty or whitespace-only text to null.
 */
private fun String?.takeUnlessNullOrBlank(): String? =
    this?.trim().takeUnless { it.isNullOrBlank() }

fun engineLayoutFromDescription(description: String?): EngineLayout? {
    val normalized = description?.trim()?.lowercase(Locale.US) ?: return null
    if (normalized.isBlank()) return null
    // The first matching branch wins, so "electric hybrid" yields EV and "flat-6" is tested before
    // "flat 4".
    return when {
        "electric" in normalized || normalized == "ev" -> EngineLayout.EV
        "hybrid" in normalized -> EngineLayout.HYBRID
        "rotary" in normalized -> EngineLayout.ROTARY
        "flat" in normalized && "6" in normalized -> EngineLayout.FLAT_6
        "flat" in normalized && "4" in normalized -> EngineLayout.FLAT_4
        // Word boundaries need a standalone "v": "5.0l v8" and "v 8" match, but "v80" does not.
        Regex("""\bv\s*16\b""").containsMatchIn(normalized) -> EngineLayout.V16
        Regex("""\bv\s*12\b""").containsMatchIn(normalized) -> EngineLayout.V12
        Regex("""\bv\s*10\b""").containsMatchIn(normalized) -> EngineLayout.V10
        Regex("""\bv\s*8\b""").containsMatchIn(normalized) -> EngineLayout.V8
        Regex("""\bv\s*6\b""").containsMatchIn(normalized) -> EngineLayout.V6
        // Inline checks run only after every V pattern has failed.
        isInlineCylinderDescription(normalized, 6) -> EngineLayout.I6
        isInlineCylinderDescription(normalized, 5) -> EngineLayout.I5
        isInlineCylinderDescription(normalized, 4) -> EngineLayout.I4
        isInlineCylinderDescription(normalized, 3) -> EngineLayout.I3
        else -> null
    }
}

/**
 * Because && binds tighter than ||, "i4" or "i 4" matches alone. Otherwise the text needs
 * "inline", "in-line" or "straight" plus, for 6, "6cyl", "6 cylinder" or "6-cylinder".
 */
private fun isInlineCylinderDescription(value: String, cylinders: Int): Boolean =
    Regex("""\bi\s*$cylinders\b""").containsMatchIn(value) ||
        ("inline" in value || "in-line" in value || "straight" in value) &&
        ("${cylinders}cyl" in value || Regex("""\b$cylinders[ -]?cylinder""").containsMatchIn(value))
