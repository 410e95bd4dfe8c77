/*
 * A suspend function that waits startupDelay milliseconds and then asks the binding for an upload.
 */
package zenvolor.telemetry

import kotlinx.coroutines.delay

internal class DelayedUpload(
    private val startupDelay: Long,
    private val binding: TelemetryRuntimeBinding,
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(startupDelay)
        binding.requestUpload()
    }
}
