package zenvolor.account

import zenvolor.entitlement.MonotonicClock
import java.util.concurrent.CancellationException

class AccountService(
    private val api: ZenvoLorApi,
    private val clock: MonotonicClock,
    internal val _state: CommittedAccountState,
) {

    // Loads the session for the token, binds the account, then refreshes email verification
    // and entitlements. Each failure is also reported to the pending Google sign-in trace.
    private suspend fun refreshFromSession(
        token: String,
        operation: Operation,
        pendingGoogle: GoogleSignInTrace? = null,
    ) {
        if (!current(operation)) return
        val result = api.getSession(token)
        when (result) {
            is ApiResult.Failure -> {
                pendingGoogle?.let {
                    googleFailure(operation, it, googleError(result.error), result.httpStatus)
                }
                verificationFailure(operation, result.error)
                return
            }
            is ApiResult.Success -> Unit
        }
        val value = (result as ApiResult.Success).value
        val remote = value.account
        if (!value.isAuthenticated) {
            pendingGoogle?.let {
                googleFailure(operation, it, GoogleSignInError.UNAUTHORIZED, result.httpStatus)
            }
            clear(operation)
            return
        }
        if (remote == null || !isCanonicalAccountId(remote.id)) {
            pendingGoogle?.let {
                googleFailure(operation, it, GoogleSignInError.INVALID_RESPONSE, result.httpStatus)
            }
            verificationFailure(operation, ApiFailure.MalformedResponse)
            return
        }
        // From here on, checks use the bound operation, not the one passed in.
        val committed = bindAccount(operation, remote) ?: return

        try {
            val emails = api.getEmailAddresses(token)
            // The email fetch suspends, so a newer operation may have replaced this one; a stale
            // result is dropped.
            if (!current(committed)) return
            if (emails is ApiResult.Failure) {
                // Only an unauthorized email response ends the session; other email failures are
                // reported and the refresh carries on with emailVerified false.
                if (emails.error == ApiFailure.Unauthorized) {
                    pendingGoogle?.let {
                        googleFailure(committed, it, googleError(emails.error), emails.httpStatus)
                    }
                    clear(committed)
                    return
                }
                pendingGoogle?.let {
                    googleFailure(committed, it, googleError(emails.error), emails.httpStatus)
                }
            }
            commit(committed) {
                val signedIn = _state.value as AccountState.SignedIn
                // The primary address's flag wins, then the first address's; an empty list or a
                // failed fetch gives false.
                val verified = (emails as? ApiResult.Success)?.value
                    ?.let { list -> list.firstOrNull(RemoteEmail::primary)?.verified ?: list.firstOrNull()?.verified }
                    ?: false
                _state.value = signedIn.copy(
                    account = signedIn.account.copy(emailVerified = verified),
                )
            }
            // Checked again because the commit above may follow a superseding operation.
            if (!current(committed)) return
            when (val entitlements = api.getEntitlements(token)) {
                is ApiResult.Failure -> {
                    pendingGoogle?.let {
                        googleFailure(committed, it, googleError(entitlements.error), entitlements.httpStatus)
                    }
                    verificationFailure(committed, entitlements.error)
                }
                is ApiResult.Success -> {
                    // Entitlements for a different account id are treated as a malformed response,
                    // not stored.
                    if (!entitlements.value.isValidFor(remote.id)) {
                        pendingGoogle?.let {
                            googleFailure(committed, it, GoogleSignInError.INVALID_RESPONSE, entitlements.httpStatus)
                        }
                        verificationFailure(committed, ApiFailure.MalformedResponse)
                        return
                    }
                    commit(committed) {
                        val signedIn = _state.value as AccountState.SignedIn
                        _state.value = signedIn.copy(
                            entitlements = AccountEntitlementState(
                                EntitlementVerificationReceipt(
                                    value = entitlements.value,
                                    authEpoch = committed.authEpoch,
                                    verifiedAtElapsedRealtimeMillis = clock.elapsedRealtimeMillis(),
                                ),
                            ),
                        )
                        // The Google trace passes only when both emails and entitlements
                        // succeeded.
                        if (emails is ApiResult.Success) pendingGoogle?.passed()
                    }
                }
            }
        } catch (cause: CancellationException) {
            // Rethrow after cleanup so cancellation still reaches the caller and the committed
            // operation is not left half-finished.
            finishCancelledRefresh(committed)
            throw cause
        }
    }

}
