/*
 * A Runnable that records one failure by code, component and phase, and discards any Throwable the
 * recording raises.
 */
package zenvolor.telemetry

internal class FailureRecorder(
    private val binding: TelemetryRuntimeBinding,
    private val code: Int,
    private val component: Int,
    private val phase: Int,
) : Runnable {
    override fun run() {
        try {
            binding.errors.recordFailure(code, component, phase)
        } catch (_: Throwable) {
        }
    }
}
