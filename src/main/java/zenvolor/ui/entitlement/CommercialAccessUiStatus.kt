/*
 * Access states the UI shows; stringKey maps each one to text.
 */
package zenvolor.ui.entitlement

enum class CommercialAccessUiStatus {
    SIGNED_OUT,
    RESTORING,
    VERIFYING,
    FRESH_FREE,
    FRESH_PLUS,
    FRESH_LIVE,
    REFRESHING,
    OFFLINE_GRACE,
    VERIFICATION_EXPIRED,
    VERIFICATION_FAILED,
}
