/*
 * Clears the refreshing flag once a refresh is cancelled. If the state is no longer SignedIn, it
 * falls back to SignedOut stamped with the operation's epoch.
 */
package zenvolor.account

internal class FinishCancelledRefreshUpdate(
    private val service: AccountService,
    private val operation: AccountService.Operation,
) {
    operator fun invoke() {
        service._state.value = when (val s = service._state.value) {
            is AccountState.SignedIn -> s.copy(refreshing = false)
            is AccountState.NeedsEmailVerification,
            is AccountState.SignedOut, is AccountState.Authenticating,
            is AccountState.Restoring, is AccountState.Unavailable, is AccountState.Error ->
                AccountState.SignedOut(operation.authEpoch)
        }
    }
}
