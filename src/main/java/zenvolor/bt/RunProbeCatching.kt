package zenvolor.bt

import zenvolor.obd.ObdTransport
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [probe] on [standalone] and wraps its outcome, or any throwable, in a
 * [Result]. Cancellation is checked before and after the probe.
 */
internal suspend fun ConnectionController.runProbeCatching(
    probe: suspend (ObdTransport) -> ProbeResult,
    standalone: ObdTransport,
): Result<ProbeResult> = runCatching {
    // runCatching also captures the CancellationException, so cancellation becomes a failed Result
    // instead of propagating.
    coroutineContext.ensureActive()
    val result = probe(standalone)
    coroutineContext.ensureActive()
    result
}
