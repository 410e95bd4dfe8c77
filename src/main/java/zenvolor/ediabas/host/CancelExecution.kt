/*
 * Cancels a tracked execution by marking it cancelled, optionally notifying the host, cancelling
 * its pending callbacks, briefly awaiting acknowledgement, then completing it.
 */
package zenvolor.ediabas.host

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun InternalEdiabasHostBinding.cancelExecution(
    execution: InternalEdiabasHostBinding.ExecutionRecord,
    sendRemoteCancellation: Boolean,
): EdiabasTelegramCancellationDisposition {
    synchronized(execution.gate) {
        // Only an ACTIVE execution becomes CANCELLED; other states stay unchanged.
        execution.state.compareAndSet(InternalEdiabasHostBinding.ExecutionState.ACTIVE, InternalEdiabasHostBinding.ExecutionState.CANCELLED)
    }
    if (sendRemoteCancellation) {
        // Send failures are swallowed so local cleanup still runs.
        runCatching {
            execution.channel.host.send(EdiabasIpc.executionCancellation(execution.id, execution.replyMessenger))
        }
    }
    val disposition = cancelTrackedCallbacks(execution.id)
    if (sendRemoteCancellation) {
        // Give the host a short window to acknowledge the cancellation.
        withTimeoutOrNull((timeoutMillis / 4L).coerceAtLeast(1L).coerceAtMost(250L)) { awaitCancelAck(execution) }
    }
    telegramCallback?.completeExecution(execution.id)
    return disposition
}
