/*
 * Suspends for a fixed 30 seconds, then requests an upload.
 */
package zenvolor.telemetry

import kotlinx.coroutines.delay

private suspend fun TelemetryRuntimeBinding.requestUploadAfterFixedDelay() {
    delay(30_000)
    requestUpload()
}
