/*
 * Holds one installation's consent snapshot: revision, per-level grant and authorization flags,
 * and a collection switch.
 */
package zenvolor.telemetry

data class VerifiedConsentStatus(
    val installationId: String,
    val consentRevision: Int,
    val normalGranted: Boolean,
    val enhancedGranted: Boolean,
    val normalAuthorized: Boolean,
    val enhancedAuthorized: Boolean,
    val collectionEnabled: Boolean,
)
