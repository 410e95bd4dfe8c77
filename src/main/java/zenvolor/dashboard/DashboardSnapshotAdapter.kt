/*
 * Immutable description of one adapter in a dashboard snapshot, optionally carrying a probe
 * result.
 */
package zenvolor.dashboard

data class DashboardSnapshotAdapter(
    val name: String,
    val address: String,
    val transportId: String,
    val profileId: String,
    val profileName: String,
    val confidence: String,
    val capabilities: List<String>,
    val probe: DashboardSnapshotProbe? = null,
)
