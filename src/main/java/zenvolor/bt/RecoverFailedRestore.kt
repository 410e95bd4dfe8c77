/*
 * After a route restore fails, asks the repository to reconnect the same epoch, reports whether a
 * fallback session came back, and resumes polling on it if so.
 */
package zenvolor.bt

import zenvolor.obd.ObdTransport

import kotlinx.coroutines.CompletableDeferred

private suspend fun recoverFailedRestore(
    repository: ConnectionStateRepository,
    epoch: Long,
    active: ObdTransport,
    failedRestore: RouteRestoreResult.Failed,
    recoveryOutcome: CompletableDeferred<ReconnectRecoveryOutcome>,
) {
    // Only the ownership-evidence and ambiguous-outcome stages get their own reason; every other
    // stage gets the sanity-check text.
    val reason = when (failedRestore.stage) {
        RouteRestoreStage.OWNERSHIP_EVIDENCE -> "diagnostic borrow ownership evidence changed"
        RouteRestoreStage.AMBIGUOUS_OUTCOME -> "diagnostic outcome unknown"
        else -> "diagnostic borrow sanity check failed"
    }
    val fallback = repository.reconnectSession(
        epoch,
        active,
        reason,
    )
    // Completed before polling, since pollLoop suspends until the session ends.
    recoveryOutcome.complete(
        ReconnectRecoveryOutcome(
            fallback != null,
            repository._sessionState.value.connectionSessionId,
        ),
    )
    if (fallback != null) {
        repository.pollLoop(
            epoch,
            fallback.session.connectionSessionId,
            fallback.session.transport,
            fallback.session.livePids,
        )
    }
}
