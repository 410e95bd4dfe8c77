/*
 * Answers a host cancellation request by cancelling the matching tracked callback and
 * acknowledging with the resulting disposition.
 */
package zenvolor.ediabas.host

import android.os.Messenger

internal suspend fun InternalEdiabasHostBinding.replyToCancellation(
    requireActiveExecution: Boolean,
    execution: InternalEdiabasHostBinding.ExecutionRecord?,
    request: EdiabasTelegramCallbackRequest,
    hostReply: Messenger,
) {
    // With no execution when one is required, PRE_DISPATCH is reported and callbacks are
    // untouched.
    val disposition = if (requireActiveExecution && execution == null) {
        EdiabasTelegramCancellationDisposition.PRE_DISPATCH
    } else {
        cancelTrackedCallback(request)
    }
    hostReply.send(EdiabasIpc.telegramCancellationAck(request, disposition))
}
