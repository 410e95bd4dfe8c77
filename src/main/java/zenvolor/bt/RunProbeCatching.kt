package zenvolor.bt

import zenvolor.obd.ObdTransport
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CancellationException

/**
 * Runs [probe] on [standalone] and wraps its outcome, or any throwable other than cancellation, in a
 * [Result]. Cancellation is checked before and after the probe.
 */
internal suspend fun ConnectionController.runProbeCatching(
    probe: suspend (ObdTransport) -> ProbeResult,
    standalone: ObdTransport,
): Result<ProbeResult> = runCatching {
    // runCatching also captures the CancellationException; it is rethrown below so cancellation
    // propagates instead of becoming a failed Result.
    coroutineContext.ensureActive()
    val result = probe(standalone)
    coroutineContext.ensureActive()
    result
}.onFailure { if (it is CancellationException) throw it }
