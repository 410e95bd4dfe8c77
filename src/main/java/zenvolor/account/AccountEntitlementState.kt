/*
 * Pairs an optional verification receipt with an optional API failure; snapshot is null whenever
 * there is no receipt.
 */
package zenvolor.account

data class AccountEntitlementState(
    val receipt: EntitlementVerificationReceipt? = null,
    val failure: ApiFailure? = null,
) {
    val snapshot: AccountEntitlements?
        get() = receipt?.snapshot
}
