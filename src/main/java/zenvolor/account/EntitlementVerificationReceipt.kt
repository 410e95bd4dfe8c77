/*
 * Pairs an entitlements snapshot with its auth epoch and verification time; only this module can
 * construct one.
 */
package zenvolor.account

public data class EntitlementVerificationReceipt internal constructor(
    val snapshot: AccountEntitlements,
    val authEpoch: Long,
    val verifiedAtElapsedMillis: Long,
)
