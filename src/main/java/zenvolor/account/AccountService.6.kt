package zenvolor.account

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// This file shows part of the AccountService class. It covers binding a remote account
// to the committed sign-in state, handling verification failures, and mapping API
// failures onto the account state. The listed members are declared in other parts:
//   private suspend fun <T> commit(operation: Operation, action: suspend () -> T): T
//   private suspend fun clear(operation: Operation)
class AccountService {
    private val _state = CommittedAccountState(AccountState.Restoring())
    private val state: StateFlow<AccountState> = _state.asStateFlow()
    private val generation = AtomicLong()
    private val epoch = AtomicLong()

    private suspend fun bindAccount(
        operation: Operation,
        remote: RemoteAccount
    ): Operation = commit(operation) {
        val previous = _state.value as? AccountState.SignedIn
        // A different account starts a new auth epoch.
        val op = if (previous != null && previous.account.id != remote.id)
            operation.copy(authEpoch = epoch.incrementAndGet()) else operation
        // Entitlements survive only for the same account under the same epoch; a switched account
        // always gets a fresh epoch, so it starts with empty entitlements.
        val retained = previous?.entitlements
            .takeIf { previous?.account?.id == remote.id && previous?.authEpoch == op.authEpoch }
            ?: AccountEntitlementState()
        // Email verification carries over only from the same account; any other account starts
        // unverified.
        _state.value = AccountState.SignedIn(
            account = Account(
                id = remote.id,
                email = remote.email,
                displayName = remote.display,
                hasPassword = remote.hasUsablePassword,
                emailVerified = previous != null && previous.account.id == remote.id && previous.account.emailVerified
            ),
            entitlements = retained,
            authEpoch = op.authEpoch,
            isVerified = true
        )
        // Return the possibly advanced operation so later steps of this sign-in carry the new
        // epoch.
        op
    }

    private suspend fun verificationFailure(operation: Operation, failure: ApiFailure) {
        // An unauthorized session is cleared instead of being shown as an error state.
        if (failure == ApiFailure.Unauthorized) { clear(operation); return }
        commit<Unit>(operation) {
            val currentAccount = (_state.value as? AccountState.SignedIn)?.account
            if (failure == ApiFailure.Unavailable) {
                _state.value = AccountState.Unavailable(currentAccount, operation.authEpoch)
            } else {
                // With no signed-in account, the email falls back to an empty string.
                applyFailure(failure, currentAccount?.email.orEmpty())
            }
        }
    }

    private fun applyFailure(failure: ApiFailure, email: String) {
        _state.value = when (failure) {
            // These states take the service's current epoch, not the operation's epoch.
            ApiFailure.EmailVerificationRequired -> AccountState.NeedsEmailVerification(email, epoch.get())
            ApiFailure.InvalidCredentials, ApiFailure.Unauthorized -> AccountState.Error("The email or password was not accepted.", epoch.get())
            ApiFailure.RateLimited -> AccountState.Error("Too many attempts. Please try again later.", epoch.get())
            ApiFailure.AccountLinkRequired -> AccountState.Error("This email already has a ZenvoLor account. Sign in there, then connect Google from Account Security.", epoch.get())
            ApiFailure.Unavailable -> AccountState.Unavailable(epoch = epoch.get())
            else -> AccountState.Error("Unable to contact ZenvoLor right now.", epoch.get())
        }
    }

    private data class Operation(val generation: Long, val authEpoch: Long)
}
