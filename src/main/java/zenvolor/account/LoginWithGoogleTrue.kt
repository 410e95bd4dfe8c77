/*
 * Starts Google login with its flag argument fixed to true.
 */
package zenvolor.account

suspend fun loginWithGoogleTrue(service: AccountService) {
    service.loginWithGoogle(true)
}
