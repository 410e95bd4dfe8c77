/*
 * Signs up with the current field values, trimming the email but passing the password unchanged.
 */
package zenvolor.account

import androidx.compose.runtime.MutableState

suspend fun signupWithEmailFields(
    service: AccountService,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    service.signup(emailState.value.trim(), passwordState.value)
}
