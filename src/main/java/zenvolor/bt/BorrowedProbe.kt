package zenvolor.bt

import zenvolor.obd.ObdTransport
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [probe] on the borrowed transport only while [borrow] still matches
 * [receipt], [generation] and the repository's current receipt; otherwise
 * reports the live test as unavailable. Cancellation is checked before the
 * match and after the probe.
 */
internal suspend fun ConnectionController.borrowedProbe(
    borrow: ActiveDiagnosticBorrow,
    receipt: ConnectionStateRepository.LifecycleSessionReceipt,
    generation: Long,
    probe: suspend (ObdTransport) -> ProbeResult,
): ProbeResult {
    // A cancelled caller returns before the borrow is validated or the transport touched.
    coroutineContext.ensureActive()
    if (
        borrow.epoch != receipt.epoch ||
        borrow.sessionKey != receipt.key ||
        borrow.connectionSessionId != generation ||
        repository.lifecycleSessionReceipt() != receipt
    ) {
        return liveTestUnavailable()
    }
    val result = probe(borrow.transport)
    // Cancellation during the probe throws rather than returning its result.
    coroutineContext.ensureActive()
    return result
}
