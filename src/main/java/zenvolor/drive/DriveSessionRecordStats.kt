/*
 * Folds one map of live readings into a session record and returns an updated copy. Values are
 * parsed leniently, rounded, and merged into running peaks and coolant bounds, where a null on
 * either side keeps the other value.
 */
package zenvolor.drive

import kotlin.math.roundToInt

fun recordLiveValues(
    record: DriveSessionRecord,
    liveValues: Map<String, String>
): DriveSessionRecord {
    // Counts every value that parses as a number, including values under keys not tracked below.
    val signalSampleDelta = liveValues.values.count { value ->
        value.driveLogNumberOrNull() != null
    }

    val rpm = liveValues["010C"].driveLogIntOrNull()
    val speed = liveValues["010D"].driveLogIntOrNull()
    val coolantTempC = liveValues["0105"].driveLogIntOrNull()

    return record.copy(
        peakRpm = maxOrExisting(record.peakRpm, rpm),
        peakSpeedKph = maxOrExisting(record.peakSpeedKph, speed),
        minCoolantTempC = minOrExisting(record.minCoolantTempC, coolantTempC),
        maxCoolantTempC = maxOrExisting(record.maxCoolantTempC, coolantTempC),
        signalSampleCount = record.signalSampleCount + signalSampleDelta
    )
}

private fun String?.driveLogIntOrNull(): Int? =
    driveLogNumberOrNull()?.roundToInt()

private fun String?.driveLogNumberOrNull(): Double? {
    // Commas are stripped first, so "1,234.5 rpm" becomes "1234.5 rpm". The regex then yields
    // 1234.5, which driveLogIntOrNull rounds to 1235.
    val cleaned = this?.trim()?.takeIf { it.isNotEmpty() }?.replace(",", "") ?: return null
    // Fall back to the first number embedded in the text, e.g. a value with a unit suffix
    return cleaned.toDoubleOrNull()
        ?: Regex("[-+]?\\d+(?:\\.\\d+)?").find(cleaned)?.value?.toDoubleOrNull()
}

/**
 * Null means no value has been recorded yet: a null existing value with an incoming 3000 gives
 * 3000, and two nulls stay null.
 */
private fun maxOrExisting(existing: Int?, incoming: Int?): Int? =
    when {
        existing == null -> incoming
        incoming == null -> existing
        else -> maxOf(existing, incoming)
    }

private fun minOrExisting(existing: Int?, incoming: Int?): Int? =
    when {
        existing == null -> incoming
        incoming == null -> existing
        else -> minOf(existing, incoming)
    }
