/*
 * Requests a password reset for the trimmed email field, then writes one of two fixed messages
 * into the message state, chosen only by success or failure, ignoring the payload.
 */
package zenvolor.account

import androidx.compose.runtime.MutableState

suspend fun requestPasswordResetMessage(
    service: AccountService,
    emailState: MutableState<String>,
    messageState: MutableState<String?>,
) {
    when (service.requestPasswordReset(emailState.value.trim())) {
        is ApiResult.Success ->
            messageState.value = "If an account exists, check your email for reset instructions."
        is ApiResult.Failure ->
            messageState.value = "Unable to request a reset right now. Please try again later."
    }
}
