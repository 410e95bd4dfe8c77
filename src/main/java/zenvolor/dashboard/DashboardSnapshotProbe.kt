/*
 * Outcome of one adapter probe stage, with optional raw identity and technical message.
 */
package zenvolor.dashboard

data class DashboardSnapshotProbe(
    val stage: String,
    val success: Boolean,
    val recommendedAction: String,
    val rawIdentity: String?,
    val technicalMessage: String? = null,
)
