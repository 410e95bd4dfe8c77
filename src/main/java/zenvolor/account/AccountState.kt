/*
 * Models the account lifecycle as a sealed set of states, each carrying an authEpoch that update
 * code stamps onto new states.
 */
package zenvolor.account

sealed interface AccountState {
    /**
     * Every state defaults it to 0.
     */
    val authEpoch: Long

    data class Restoring(override val authEpoch: Long = 0) : AccountState
    data class SignedOut(override val authEpoch: Long = 0) : AccountState
    data class Authenticating(override val authEpoch: Long = 0) : AccountState
    data class NeedsEmailVerification(val email: String?, override val authEpoch: Long = 0) : AccountState
    /**
     * SignedIn alone holds the account, the entitlements and the refreshing flag that refresh code
     * clears.
     */
    data class SignedIn(
        val account: Account,
        val entitlements: AccountEntitlementState = AccountEntitlementState(),
        override val authEpoch: Long = 0,
        val refreshing: Boolean = false,
    ) : AccountState
    data class Unavailable(
        val failure: ApiFailure = ApiFailure.Unavailable,
        override val authEpoch: Long = 0,
    ) : AccountState
    data class Error(val message: String, override val authEpoch: Long = 0) : AccountState
}
