/*
 * Runs email, sign-up, Google and stored-session sign-in, refresh and logout against a remote API
 * and a local session store, and publishes the outcome as an account state flow plus a Google
 * diagnostic flow. Each action takes an Operation stamped with the current generation and auth
 * epoch. Every later state or store write goes through commit, which runs under the localSession
 * mutex and only if that stamp is still current, so work left over from a superseded action
 * becomes a no-op. Sign-in paths write the token and then call refreshFromSession, which loads the
 * session, binds the account, reads the email addresses and then the entitlements, in that order.
 */
package zenvolor.account

import zenvolor.entitlement.AndroidMonotonicClock
import zenvolor.entitlement.MonotonicClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A null googleCredentialService makes Google sign-in end in an Error state, and the clock
 * supplies the elapsed-realtime value stamped on entitlement receipts.
 */
class AccountService internal constructor(
    private val api: ZenvoLorApi,
    private val sessionStore: SessionStore,
    private val googleCredentialService: GoogleCredentialService? = null,
    private val clock: MonotonicClock = AndroidMonotonicClock,
) {
    /**
     * Every write to this state inside the class is made while holding localSession, either
     * directly or through commit.
     */
    internal val _state = CommittedAccountState(AccountState.SignedOut())
    val state: StateFlow<AccountState> = _state.state
    /**
     * Holds the last Google sign-in failure. Sign-in start, refresh and logout reset it to null.
     */
    private val _googleDiagnostic = MutableStateFlow<GoogleSignInDiagnostic?>(null)
    val googleDiagnostic: StateFlow<GoogleSignInDiagnostic?> = _googleDiagnostic.asStateFlow()
    /**
     * Bumped by every sign-in start, refresh and logout, so any operation begun earlier stops
     * passing current().
     */
    private val generation = AtomicLong()
    /**
     * The auth epoch stamped on states and receipts. Sign-in start, clear, logout and a change of
     * account each move it forward, while a refresh keeps it.
     */
    internal val epoch = AtomicLong()
    /**
     * Serializes the check-and-write steps on state and the session store; refreshing only keeps
     * refreshes from overlapping.
     */
    private val localSession = Mutex()
    private val refreshing = Mutex()

    // An operation is stale once a newer one has started or the auth epoch has moved on.
    private fun current(operation: Operation): Boolean =
        generation.get() == operation.generation && epoch.get() == operation.authEpoch

    /**
     * Taking a new generation and a new epoch makes every in-flight operation stale before the
     * stored session is cleared. A null return means clearing failed and an Error state was left,
     * so callers stop. On cancellation the state falls back to SignedOut under the new epoch.
     */
    private suspend fun beginSignIn(): Operation? = localSession.withLock {
        _googleDiagnostic.value = null
        val operation = Operation(generation.incrementAndGet(), epoch.incrementAndGet())
        _state.value = AccountState.Authenticating(operation.authEpoch)
        try {
            sessionStore.clear()
            operation
        } catch (cancelled: CancellationException) {
            _state.value = AccountState.SignedOut(operation.authEpoch)
            throw cancelled
        } catch (failure: Exception) {
            _state.value = AccountState.Error("Unable to clear the previous local session. Please retry.", operation.authEpoch)
            null
        }
    }

    // Runs the action under the session lock, but only while the operation is still current.
    private suspend fun <T> commit(operation: Operation, action: suspend () -> T): T? = localSession.withLock {
        // The currency check and the action share one lock hold, so no newer operation can start
        // between the check and the write.
        if (!current(operation)) null else action()
    }

    /**
     * Moves the epoch without updating the operation, so after this runs current(operation) is
     * false and any later commit for the same operation does nothing.
     */
    private suspend fun clear(operation: Operation) {
        commit(operation) {
            val authEpoch = epoch.incrementAndGet()
            _state.value = AccountState.SignedOut(authEpoch)
            try {
                sessionStore.clear()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                _state.value = AccountState.Error("The local session could not be cleared. Paid access is unavailable.", authEpoch)
            }
        }
    }

    suspend fun restore() = refresh()

    /**
     * A second caller that finds a refresh in flight returns at once without waiting for it or
     * seeing its result.
     */
    suspend fun refresh() {
        // Skip when a refresh is already in flight.
        if (!refreshing.tryLock()) {
            return
        }
        try {
        // Only the generation moves here; reusing epoch.get() keeps states and receipts from the
        // current epoch valid. A SignedIn state stays visible with refreshing set, and any other
        // state becomes Restoring.
        val operation = localSession.withLock {
            _googleDiagnostic.value = null
            Operation(generation.incrementAndGet(), epoch.get()).also { next ->
                _state.value = _state.value.let {
                    if (it is AccountState.SignedIn) it.copy(refreshing = true) else AccountState.Restoring(next.authEpoch)
                }
            }
        }
        try {
            val token = sessionStore.read()
            // A null or blank stored token counts as no session and ends in SignedOut through
            // clear.
            if (!token.isNullOrBlank()) refreshFromSession(token, operation) else clear(operation)
        } catch (cancelled: CancellationException) {
            finishCancelledRefresh(operation)
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure, including one from reading the store, is reported as
            // ApiFailure.Unknown.
            verificationFailure(operation, ApiFailure.Unknown)
        }
        } finally {
            // The outer try is entered only after tryLock succeeded, so this unlock always matches
            // a held lock.
            refreshing.unlock()
        }
    }

    // Runs without cancellation so the commit always completes.
    private suspend fun finishCancelledRefresh(operation: Operation) = withContext(NonCancellable) {
        // Even without cancellation the update is still dropped if a newer operation or epoch has
        // taken over.
        commit(operation) {
            FinishCancelledRefreshUpdate(this@AccountService, operation)()
        }
    }

    suspend fun loginWithEmail(email: String, password: String) {
        // A null operation means beginSignIn already published an Error, so nothing more happens.
        val operation = beginSignIn() ?: return
        when (val result = api.loginWithEmail(email, password)) {
            is ApiResult.Success -> authenticate(result.value, operation)
            is ApiResult.Failure -> commit(operation) {
                // Passing the typed email lets an EmailVerificationRequired failure show that
                // address.
                applyFailure(result.error, email)
            }
        }
    }

    suspend fun signup(email: String, password: String) {
        val operation = beginSignIn() ?: return
        when (val result = api.signup(email, password)) {
            is ApiResult.Success -> {
                val response = result.value
                // A session is used only when no verification is required and both the token and
                // the account came back. For example, verificationRequired=true with a token still
                // ends in NeedsEmailVerification.
                if (!response.verificationRequired && response.sessionToken != null && response.account != null) {
                    authenticate(response, operation)
                } else commit(operation) {
                    sessionStore.clear()
                    // The account's own address wins; the typed email is used only when the
                    // response has no account.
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
     * Passes straight through to the API and leaves the account state untouched.
     */
    suspend fun requestPasswordReset(email: String): ApiResult<Unit> = api.requestPasswordReset(email)

    /**
     * The sign-in service's API holds no resend call, so this re-reads the session and its
     * addresses: a verification link followed since then shows as verified.
     */
    suspend fun resendVerificationEmail() = refresh()

    /** Retries the start-up restore of the stored session that left the service Unavailable. */
    suspend fun retryProviderInitialization() = restore()

    /** Asks the service again; refresh drops the previous Google diagnostic before it starts. */
    suspend fun refreshDiagnostics() = refresh()

    // Google sign-in: runs the challenge, credential, exchange and store steps,
    // then refreshes from the new session and reports any failure to the state.
    suspend fun loginWithGoogle(explicitButton: Boolean) {
        val operation = beginSignIn() ?: return
        commit(operation) { _googleDiagnostic.value = null }
        val trace = GoogleSignInTrace()
        val service = googleCredentialService
        // Without a credential service the attempt ends as an Error, with no stage entered in the
        // trace.
        if (service == null) {
            commit(operation) { _state.value = AccountState.Error("Google sign-in is not configured on this build.", operation.authEpoch) }
            return
        }
        try {
            trace.enter(GoogleSignInStage.CHALLENGE)
            val challenge = api.issueGoogleChallenge()
            when (challenge) {
                is ApiResult.Failure -> {
                    // The diagnostic is published first, then applyFailure maps the same API
                    // failure to the user-facing state.
                    googleFailure(operation, trace, challenge.error.googleError(), challenge.httpStatus)
                    commit(operation) { applyFailure(challenge.error, null) }
                    return
                }
                is ApiResult.Success -> Unit
            }
            // Checked after each suspending step: if a newer operation started meanwhile, this
            // attempt returns silently and leaves that operation's state alone.
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.CREDENTIAL)
            val idToken = service.requestIdToken(challenge.value.nonce, explicitButton)
            if (!current(operation)) return
            trace.passed()
            // PARSING is entered and passed with no work of its own here. A
            // GoogleCredentialFailure can still name it as its stage, as handled below.
            trace.enter(GoogleSignInStage.PARSING)
            trace.passed()
            trace.enter(GoogleSignInStage.COMPLETE)
            val exchange = api.completeGoogleExchange(challenge.value.challengeId, idToken)
            when (exchange) {
                is ApiResult.Failure -> {
                    googleFailure(operation, trace, exchange.error.googleError(), exchange.httpStatus)
                    commit(operation) { applyFailure(exchange.error, null) }
                    return
                }
                is ApiResult.Success -> Unit
            }
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.STORE)
            // The token is written only if the operation is still current. The check after it
            // stops the flow when that write was skipped.
            commit(operation) { sessionStore.write(exchange.value.sessionToken) }
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.REFRESH)
            // Passing the trace lets each later failure be recorded against the REFRESH stage, and
            // lets full success mark that stage passed.
            refreshFromSession(exchange.value.sessionToken, operation, trace)
        } catch (e: CancellationException) {
            // Record the stage that was cancelled without committing an error state,
            // then rethrow so the cancellation keeps propagating.
            googleFailure(operation, trace, GoogleSignInError.COROUTINE_CANCELLED)
            throw e
        } catch (e: Exception) {
            // A failure reported at PARSING means the credential stage itself completed.
            if (e is GoogleCredentialFailure) {
                if (e.stage == GoogleSignInStage.PARSING) {
                    trace.passed()
                }
                trace.enter(e.stage)
            }
            // Exceptions that are not credential failures are reported as UNKNOWN at whatever
            // stage the trace is on.
            val cause = (e as? GoogleCredentialFailure)?.error ?: GoogleSignInError.UNKNOWN
            val failure = googleFailure(operation, trace, cause)
            commit(operation) { _state.value = AccountState.Error("Google sign-in was not completed. ${failure.display}", operation.authEpoch) }
        }
    }

    /**
     * Builds the diagnostic from the trace's current stage. It publishes the diagnostic only for a
     * current operation, but returns it either way, so the caller can still use its display text.
     */
    private suspend fun googleFailure(
        operation: Operation,
        trace: GoogleSignInTrace,
        error: GoogleSignInError,
        httpStatus: Int? = null,
    ): GoogleSignInDiagnostic {
        val diagnostic = trace.failure(error, httpStatus)
        commit(operation) { _googleDiagnostic.value = diagnostic }
        return diagnostic
    }

    /**
     * Clears the local session before any network cleanup begins, so a failed remote revocation
     * cannot preserve paid access in the UI.
     */
    suspend fun logout() {
        // Bumping the generation inside the lock makes any in-flight sign-in or refresh stale
        // before the stored token is read and cleared.
        val previousSession = localSession.withLock {
            _googleDiagnostic.value = null
            generation.incrementAndGet()
            val authEpoch = epoch.incrementAndGet()
            _state.value = AccountState.SignedOut(authEpoch)
            val previous = try {
                sessionStore.read()
            } catch (_: Exception) {
                null
            }
            try {
                sessionStore.clear()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _state.value = AccountState.Error(
                    message = "The local session could not be cleared. Paid access is unavailable.",
                    authEpoch = authEpoch,
                )
            }
            previous
        }
        // The remote logout runs after the lock is released and only for a non-blank previous
        // token. Its result is not inspected.
        previousSession?.takeIf { it.isNotBlank() }?.let { api.logout(it) }
        // Failures while clearing provider-side credential state are ignored; the local logout has already completed.
        runCatching { googleCredentialService?.clearCredentialState() }
    }

    /**
     * Uses the same acceptance rule as signup. Here the verification email may be null when no
     * account was returned.
     */
    private suspend fun authenticate(response: AuthResponse, operation: Operation) {
        val sessionToken = response.sessionToken
        val account = response.account
        if (response.verificationRequired || sessionToken == null || account == null) {
            commit(operation) {
                // No usable session was returned: clear any stored one and stay outside the SignedIn state.
                sessionStore.clear()
                _state.value = AccountState.NeedsEmailVerification(
                    email = account?.email,
                    authEpoch = operation.authEpoch,
                )
            }
            return
        }
        // If this write is skipped because the operation is stale, refreshFromSession returns at
        // its own currency check.
        commit(operation) { sessionStore.write(sessionToken) }
        refreshFromSession(sessionToken, operation)
    }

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
                    googleFailure(operation, it, result.error.googleError(), result.httpStatus)
                }
                verificationFailure(operation, result.error)
                return
            }
            is ApiResult.Success -> Unit
        }
        val value = (result as ApiResult.Success).value
        val remote = value.account
        // A session the server reports as unauthenticated is cleared locally, ending in SignedOut.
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
        // Work after this point uses the returned operation, whose epoch may be newer than the one
        // passed in. A null result means the operation was stale and nothing was bound.
        val committed = bindAccount(operation, remote) ?: return

        try {
            val emails = api.getEmailAddresses(token)
            if (!current(committed)) return
            // Only Unauthorized stops the flow here. Other email failures are recorded in the
            // trace, and the flow goes on with verified set to false.
            if (emails is ApiResult.Failure) {
                if (emails.error == ApiFailure.Unauthorized) {
                    pendingGoogle?.let {
                        googleFailure(committed, it, emails.error.googleError(), emails.httpStatus)
                    }
                    clear(committed)
                    return
                }
                pendingGoogle?.let {
                    googleFailure(committed, it, emails.error.googleError(), emails.httpStatus)
                }
            }
            commit(committed) {
                val signedIn = _state.value as AccountState.SignedIn
                // Takes the primary address's flag, else the first address's flag, else false. For
                // example, [a(primary=false, verified=true), b(primary=true, verified=false)]
                // gives false, and an empty list or a failed call gives false.
                val verified = (emails as? ApiResult.Success)?.value
                    ?.let { list -> list.firstOrNull(RemoteEmail::primary)?.verified ?: list.firstOrNull()?.verified }
                    ?: false
                _state.value = signedIn.copy(
                    account = signedIn.account.copy(emailVerified = verified),
                )
            }
            if (!current(committed)) return
            when (val entitlements = api.getEntitlements(token)) {
                is ApiResult.Failure -> {
                    pendingGoogle?.let {
                        googleFailure(committed, it, entitlements.error.googleError(), entitlements.httpStatus)
                    }
                    verificationFailure(committed, entitlements.error)
                }
                is ApiResult.Success -> {
                    // The snapshot must pass isValidFor for this account's id; otherwise it is
                    // treated as a malformed response and not stored.
                    if (!entitlements.value.isValidFor(remote.id)) {
                        pendingGoogle?.let {
                            googleFailure(committed, it, GoogleSignInError.INVALID_RESPONSE, entitlements.httpStatus)
                        }
                        verificationFailure(committed, ApiFailure.MalformedResponse)
                        return
                    }
                    // The receipt ties the snapshot to the committed epoch and the
                    // elapsed-realtime clock reading taken at commit time.
                    commit(committed) {
                        val signedIn = _state.value as AccountState.SignedIn
                        _state.value = signedIn.copy(
                            entitlements = AccountEntitlementState(
                                EntitlementVerificationReceipt(
                                    snapshot = entitlements.value,
                                    authEpoch = committed.authEpoch,
                                    verifiedAtElapsedMillis = clock.elapsedRealtimeMillis(),
                                ),
                            ),
                        )
                        // The trace is marked passed only when the email lookup also succeeded, so
                        // an earlier non-fatal email failure stays recorded as the outcome.
                        if (emails is ApiResult.Success) pendingGoogle?.passed()
                    }
                }
            }
        } catch (cause: CancellationException) {
            finishCancelledRefresh(committed)
            throw cause
        }
    }

    /**
     * When the server returns a different account than the one signed in, a new epoch is taken and
     * carried in the returned operation. Because that epoch is the live one, current() still holds
     * for it.
     */
    private suspend fun bindAccount(
        operation: Operation,
        remote: RemoteAccount
    ): Operation? = commit(operation) {
        val previous = _state.value as? AccountState.SignedIn
        // A different account starts a new auth epoch.
        val op = if (previous != null && previous.account.id != remote.id)
            operation.copy(authEpoch = epoch.incrementAndGet()) else operation
        // Entitlements carry over only for the same account in the same epoch. For example,
        // previous account A at epoch 5 with remote A and operation epoch 5 keeps them. Remote B
        // moves to epoch 6 and starts empty, and so does a sign-in coming from Authenticating.
        val retained = previous?.entitlements
            .takeIf { previous?.account?.id == remote.id && previous?.authEpoch == op.authEpoch }
            ?: AccountEntitlementState()
        _state.value = AccountState.SignedIn(
            account = Account(
                id = remote.id,
                email = remote.email,
                display = remote.display,
                hasUsablePassword = remote.hasUsablePassword,
                emailVerified = previous != null && previous.account.id == remote.id && previous.account.emailVerified
            ),
            entitlements = retained,
            authEpoch = op.authEpoch,
        )
        op
    }

    private suspend fun verificationFailure(operation: Operation, failure: ApiFailure) {
        // Unauthorized always signs the user out; every other failure goes to the shared update
        // under commit.
        if (failure == ApiFailure.Unauthorized) { clear(operation); return }
        commit<Unit>(operation) {
            VerificationFailureUpdate(failure, operation, this@AccountService)()
        }
    }

    /**
     * Called only from inside commit. The states use the live epoch, and any failure not listed
     * falls to the generic contact error.
     */
    private fun applyFailure(failure: ApiFailure, email: String?) {
        _state.value = when (failure) {
            ApiFailure.EmailVerificationRequired -> AccountState.NeedsEmailVerification(email, epoch.get())
            ApiFailure.InvalidCredentials, ApiFailure.Unauthorized -> AccountState.Error("The email or password was not accepted.", epoch.get())
            ApiFailure.RateLimited -> AccountState.Error("Too many attempts. Please try again later.", epoch.get())
            ApiFailure.AccountLinkRequired -> AccountState.Error("This email already has a ZenvoLor account. Sign in there, then connect Google from Account Security.", epoch.get())
            ApiFailure.Unavailable -> AccountState.Unavailable(authEpoch = epoch.get())
            else -> AccountState.Error("Unable to contact ZenvoLor right now.", epoch.get())
        }
    }

    /**
     * The generation identifies which action owns this work, and the authEpoch identifies which
     * sign-in it belongs to. Both must still match for current() to pass.
     */
    internal data class Operation(val generation: Long, val authEpoch: Long)
}
