/*
 * Starts Google login with its flag argument fixed to false.
 */
package zenvolor.account

suspend fun loginWithGoogleFalse(service: AccountService) {
    service.loginWithGoogle(false)
}
