/*
 * Records a failed verification on the shared account state, keeping a signed-in account but
 * replacing its entitlements with the failure, or otherwise moving to Unavailable.
 */
package zenvolor.account

internal class VerificationFailureUpdate(
    private val failure: ApiFailure,
    private val operation: AccountService.Operation,
    private val service: AccountService,
) {
    operator fun invoke() {
        // Unavailable keeps the operation's epoch and the existing receipt, while any other
        // failure advances the shared epoch and drops the receipt.
        val nextEpoch = if (failure == ApiFailure.Unavailable) {
            operation.authEpoch
        } else {
            service.epoch.incrementAndGet()
        }
        service._state.value = when (val s = service._state.value) {
            is AccountState.SignedIn -> s.copy(
                entitlements = AccountEntitlementState(
                    receipt = s.entitlements.receipt.takeIf { failure == ApiFailure.Unavailable },
                    failure = failure,
                ),
                authEpoch = nextEpoch,
                refreshing = false,
            )
            else -> AccountState.Unavailable(failure, nextEpoch)
        }
    }
}
