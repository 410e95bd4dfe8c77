/*
 * Passes the current Compose field values to email login, trimming the email but leaving the
 * password untouched.
 */
package zenvolor.account

import androidx.compose.runtime.MutableState

suspend fun loginWithEmailFields(
    service: AccountService,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    service.loginWithEmail(emailState.value.trim(), passwordState.value)
}
