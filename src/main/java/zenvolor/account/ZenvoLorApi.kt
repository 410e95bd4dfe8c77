/*
 * Declares the account service calls, each suspending and returning an ApiResult. The calls that
 * take a token act on an existing session; the others create an account, sign in, start or finish
 * Google sign-in, or request a password reset.
 */
package zenvolor.account

internal interface ZenvoLorApi {
    suspend fun signup(email: String, password: String): ApiResult<AuthResponse>
    suspend fun loginWithEmail(email: String, password: String): ApiResult<AuthResponse>
    suspend fun issueGoogleChallenge(): ApiResult<GoogleChallenge>
    suspend fun completeGoogleExchange(challengeId: String, idToken: String): ApiResult<GoogleExchange>
    suspend fun getSession(token: String): ApiResult<AuthResponse>
    suspend fun logout(token: String): ApiResult<Unit>
    suspend fun getEntitlements(token: String): ApiResult<AccountEntitlements>
    suspend fun requestPasswordReset(email: String): ApiResult<Unit>
    suspend fun getEmailAddresses(token: String): ApiResult<List<RemoteEmail>>
}
