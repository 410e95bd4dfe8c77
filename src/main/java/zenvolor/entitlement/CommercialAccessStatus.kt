/*
 * Lifecycle states of access verification, each mapped to a UI status.
 */
package zenvolor.entitlement

enum class CommercialAccessStatus {
    SIGNED_OUT,
    RESTORING,
    VERIFYING,
    FRESH,
    REFRESHING,
    OFFLINE_GRACE,
    VERIFICATION_EXPIRED,
    VERIFICATION_FAILED
}
