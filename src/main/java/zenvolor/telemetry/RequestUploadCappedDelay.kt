/*
 * Suspends for the requested wait, capped at six hours (21,600,000 ms), then requests an upload.
 */
package zenvolor.telemetry

import kotlinx.coroutines.delay

internal suspend fun TelemetryRuntimeBinding.requestUploadAfterDelay(waitMs: Long) {
    delay(waitMs.coerceAtMost(6 * 60 * 60 * 1_000L))
    requestUpload()
}
