/*
 * Holds what compose renders: status strings, row commands, live values keyed by command and DTC
 * codes, with defaults so callers can omit capabilities and adapter details.
 */
package zenvolor.dashboard

import zenvolor.ui.state.ConfiguredSensorCapability

data class DashboardDiagnosticSnapshotInput(
    val timestamp: String,
    val connectionState: String,
    val dashboardStatus: String,
    val rowCommands: List<String>,
    val liveValues: Map<String, String>,
    val dtcCodes: List<String>,
    val sensorCapabilities: Map<String, ConfiguredSensorCapability> = emptyMap(),
    val adapterName: String? = null,
    val adapterAddress: String? = null,
    val adapter: DashboardSnapshotAdapter? = null,
)
