package zenvolor.account

import zenvolor.entitlement.AndroidMonotonicClock
import zenvolor.entitlement.MonotonicClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountService internal constructor(
    private val api: ZenvoLorApi,
    private val sessionStore: SessionStore,
    private val googleCredentialService: GoogleCredentialService? = null,
    private val clock: MonotonicClock = AndroidMonotonicClock,
) {
    private val _state = CommittedAccountState(AccountState.SignedOut())
    val state: StateFlow<AccountState> = _state.state
    private val _googleDiagnostic = MutableStateFlow<GoogleSignInDiagnostic?>(null)
    val googleDiagnostic: StateFlow<GoogleSignInDiagnostic?> = _googleDiagnostic.asStateFlow()
    private val generation = AtomicLong()
    private val epoch = AtomicLong()
    private val localSession = Mutex()
    private val refreshing = Mutex()

    // An operation is stale once a newer one has started or the auth epoch has moved on.
    private fun current(operation: Operation): Boolean =
        generation.get() == operation.generation && epoch.get() == operation.authEpoch

    private suspend fun beginSignIn(): Operation? = localSession.withLock {
        _googleDiagnostic.value = null
        // Bumping both counters makes every earlier sign-in or refresh stale before the old
        // session is cleared.
        val operation = Operation(generation.incrementAndGet(), epoch.incrementAndGet())
        _state.value = AccountState.Authenticating(operation.authEpoch)
        try {
            sessionStore.clear()
            operation
        } catch (cancelled: CancellationException) {
            _state.value = AccountState.SignedOut(operation.authEpoch)
            throw cancelled
        } catch (failure: Exception) {
            // Returning null tells the caller not to go on with this sign-in.
            _state.value = AccountState.Error("Unable to clear the previous local session. Please retry.", operation.authEpoch)
            null
        }
    }

    // Runs the action under the session lock, but only while the operation is still current.
    private suspend fun <T> commit(operation: Operation, action: suspend () -> T): T? = localSession.withLock {
        if (!current(operation)) null else action()
    }

    private suspend fun clear(operation: Operation) {
        commit(operation) {
            // A new epoch makes any later commit from this same operation stale.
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

    suspend fun refresh() {
        // Skip when a refresh is already in flight.
        if (!refreshing.tryLock()) {
            // The early return sits outside the try, so finally never unlocks a mutex this call
            // did not take.
            return
        }
        try {
        val operation = localSession.withLock {
            _googleDiagnostic.value = null
            // Refresh supersedes older operations through the generation but keeps the epoch,
            // because it does not change who is authenticated.
            Operation(generation.incrementAndGet(), epoch.get()).also { next ->
                _state.value = _state.value.let {
                    // An already signed-in user stays visible while being re-verified instead of
                    // dropping to Restoring.
                    if (it is AccountState.SignedIn) it.copy(verifying = true) else AccountState.Restoring(next.authEpoch)
                }
            }
        }
        try {
            val token = sessionStore.read()
            // A null or blank token counts as having no session.
            if (!token.isNullOrBlank()) refreshFromSession(token, operation) else clear(operation)
        } catch (cancelled: CancellationException) {
            finishCancelledRefresh(operation)
            // Cancellation is rethrown after cleanup so the caller still sees it.
            throw cancelled
        } catch (failure: Exception) {
            verificationFailure(operation, ApiFailure.Unknown)
        }
        } finally {
            refreshing.unlock()
        }
    }
}
