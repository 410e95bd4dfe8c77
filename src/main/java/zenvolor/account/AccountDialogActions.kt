package zenvolor.account

import androidx.compose.runtime.mutableStateOf

// The account dialog's actions, over the field helpers beside it (the dialog holds plain values,
// the helpers read states).

internal suspend fun signIn(service: AccountService, email: String, password: String) =
    loginWithEmailFields(service, mutableStateOf(email), mutableStateOf(password))

internal suspend fun signUp(service: AccountService, email: String, password: String) =
    signupWithEmailFields(service, mutableStateOf(email), mutableStateOf(password))

/** The CONTINUE WITH GOOGLE button: the explicit Sign in with Google request. */
internal suspend fun signInWithGoogle(service: AccountService) = loginWithGoogleTrue(service)

/**
 * LINK GOOGLE: the Google ID request through the same challenge and exchange; the service links
 * the Google identity or answers that the address must be linked from Account Security.
 */
internal suspend fun linkGoogle(service: AccountService) = loginWithGoogleFalse(service)

/** Requests the reset and hands the resulting message to [onMessage] (starting from [message]). */
internal suspend fun sendPasswordReset(
    service: AccountService,
    email: String,
    message: String?,
    onMessage: (String?) -> Unit,
) {
    val messageState = mutableStateOf(message)
    requestPasswordResetMessage(service, mutableStateOf(email), messageState)
    onMessage(messageState.value)
}
