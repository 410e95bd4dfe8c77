/*
 * Scan-timing helpers: a completion check, a weighted estimate update and countdown text; the
 * JvmName names the generated class DriveLogScanTimingStoreKt.
 */
@file:JvmName("DriveLogScanTimingStoreKt")

package zenvolor.drive

// --- Scan timing UX and bounded adaptive estimates ---

internal fun isCompletedScanStatus(status: String): Boolean =
    status.startsWith("complete")

/**
 * The first sample is taken as is; later ones blend 65% previous and 35% actual, so 10000 and
 * 20000 give 13500.
 */
internal fun adaptiveScanEstimateMillis(previous: Long, actual: Long, priorSampleCount: Int): Long =
    if (priorSampleCount <= 0) actual else (previous * 65 + actual * 35) / 100

internal fun driveLogScanCountdownMessage(estimateMillis: Long, elapsedMillis: Long): String {
    val remaining = estimateMillis - elapsedMillis
    return if (remaining > 0) {
        // Rounds up, so 1500 ms left shows 2s.
        val seconds = ((remaining + 999) / 1000).coerceAtLeast(1)
        "Logging starting in about ${seconds}s — scanning vehicle"
    } else {
        "Still scanning vehicle… logging starts when complete"
    }
}
