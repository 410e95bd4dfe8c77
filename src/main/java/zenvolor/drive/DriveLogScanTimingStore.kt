/*
 * Keeps per-configuration scan-duration estimates in private SharedPreferences:
 * recordCompletedScan blends each completed duration into the stored value and bumps a sample
 * count, while estimateMillis reads it back, defaulting to 10 s and clamped to 3–180 s.
 */
package zenvolor.drive

import android.content.Context
import android.content.SharedPreferences
import zenvolor.diagnostic.DiagnosticEvidenceEvent

internal class DriveLogScanTimingStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * The configuration identity is redacted; a null result falls back to "unknown", so all such
     * configurations share one key.
     */
    fun timingKey(configurationIdentity: String): String =
        "scan-${DiagnosticEvidenceEvent.redactStableId(configurationIdentity) ?: "unknown"}"

    fun estimateMillis(key: String): Long =
        preferences.getLong(estimateKey(key), DEFAULT_ESTIMATE_MS)
            .coerceIn(MIN_ESTIMATE_MS, MAX_ESTIMATE_MS)

    fun recordCompletedScan(key: String, durationMillis: Long, status: String): Long {
        // Non-completed scans leave stored data unchanged and just return the current estimate.
        if (!isCompletedScanStatus(status)) return estimateMillis(key)
        // Clamping before blending keeps one outlier within range.
        val clamped = durationMillis.coerceIn(MIN_ESTIMATE_MS, MAX_ESTIMATE_MS)
        val previousCount = preferences.getInt(countKey(key), 0)
        val next = adaptiveScanEstimateMillis(
            previous = estimateMillis(key),
            actual = clamped,
            priorSampleCount = previousCount,
        )
        preferences.edit()
            .putLong(estimateKey(key), next)
            .putInt(countKey(key), previousCount + 1)
            .apply()
        return next
    }

    private fun estimateKey(key: String) = "$key.estimate_ms"
    private fun countKey(key: String) = "$key.sample_count"

    companion object {
        private const val PREFS_NAME = "drive_log_scan_timings"
        const val DEFAULT_ESTIMATE_MS = 10_000L
        const val MIN_ESTIMATE_MS = 3_000L
        const val MAX_ESTIMATE_MS = 180_000L
    }
}
