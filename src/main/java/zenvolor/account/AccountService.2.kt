package zenvolor.account

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountService internal constructor(
    private val api: ZenvoLorApi,
    private val sessionStore: SessionStore,
) {
    private val _state = CommittedAccountState(AccountState.Loading)
    val state: StateFlow<AccountState> = _state.asStateFlow()

    // Runs without cancellation so the commit always completes.
    private suspend fun finishCancelledRefresh(operation: Operation) = withContext(NonCancellable) {
        commit(operation) {
            clear(operation)
        }
    }

    suspend fun loginWithEmail(email: String, password: String) {
        // A null operation ends the call before any api request or state change.
        val operation = beginSignIn() ?: return
        when (val result = api.loginWithEmail(email, password)) {
            is ApiResult.Success -> authenticate(result.value, operation)
            is ApiResult.Failure -> commit(operation) {
                applyFailure(result.error, email)
            }
        }
    }

    suspend fun signup(email: String, password: String) {
        val operation = beginSignIn() ?: return
        when (val result = api.signup(email, password)) {
            is ApiResult.Success -> {
                val response = result.value
                // Authenticate only when no verification is required and both token and account
                // are present; any other success clears the stored session and asks for email
                // verification.
                if (!response.verificationRequired && response.sessionToken != null && response.account != null) {
                    authenticate(response, operation)
                } else commit(operation) {
                    sessionStore.clear()
                    // Falls back to the address the user typed when the response carries no
                    // account.
                    val verificationEmail = response.account?.email ?: email
                    _state.value = AccountState.NeedsEmailVerification(verificationEmail, operation.authEpoch)
                }
            }
            is ApiResult.Failure -> commit(operation) {
                applyFailure(result.error, email)
            }
        }
    }

    /**
     * Skips beginSignIn and commit, so state is untouched; the caller gets the raw result.
     */
    suspend fun requestPasswordReset(email: String): ApiResult<Unit> = api.requestPasswordReset(email)
}
