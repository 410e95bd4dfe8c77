/*
 * Immutable snapshot of what the dashboard shows: connection status, adapter texts and actions,
 * live rows and the diagnostic panel; updates go through copy().
 */
package zenvolor.ui.state

data class DashboardState(
    val connectionStatus: ConnectionStatus,
    val adapterName: String,
    val adapterSummary: String,
    val adapterActionLabel: String? = null,
    val adapterChangeActionLabel: String? = null,
    val liveRows: List<LivePidRow>,
    val diagnosticTitle: String,
    val diagnosticSummary: String,
    val diagnosticActionLabel: String = "CLEAR CODES",
    val diagnosticActionEnabled: Boolean = false
)
