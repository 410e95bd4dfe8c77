/*
 * Converts the connection state, live values and stored diagnostic codes into the plain strings
 * the car screen shows, with no side effects. Each output field is derived independently of the
 * others.
 */
package zenvolor.car

import zenvolor.bt.ConnectionState

internal fun buildCarTelemetrySnapshot(
    state: ConnectionState,
    liveValues: Map<String, String>,
    dtcCodes: List<String>,
): CarTelemetrySnapshot {
    val status =
        when (state) {
            ConnectionState.Disconnected -> "Disconnected"
            is ConnectionState.Connecting -> "Connecting"
            ConnectionState.Connected -> "Connected"
            ConnectionState.Polling -> "Polling"
            is ConnectionState.Reconnecting -> "Reconnecting"
            is ConnectionState.VehicleLost -> "Vehicle lost"
            is ConnectionState.Error -> "Error"
        }
    // States that carry a step or message show it as the detail line. Disconnected, Connected and
    // Polling fall through to the fixed tagline.
    val primary =
        when (state) {
            is ConnectionState.Connecting -> state.step
            is ConnectionState.Reconnecting -> state.step
            is ConnectionState.VehicleLost -> state.step
            is ConnectionState.Error -> state.message
            else -> "Drive-safe read-only telemetry"
        }
    // Rows keep this fixed order and count. A code absent from liveValues shows as --, so all five
    // rows always appear.
    val summaryRows =
        listOf(
            "RPM" to (liveValues["010C"] ?: "--"),
            "Speed km/h" to (liveValues["010D"] ?: "--"),
            "Coolant C" to (liveValues["0105"] ?: "--"),
            "Throttle %" to (liveValues["0111"] ?: "--"),
            "Battery V" to (liveValues["0142"] ?: "--"),
        )
    // Only the count is shown: no codes gives No stored DTCs, and three codes give 3 stored DTCs.
    val dtcSummary =
        if (dtcCodes.isEmpty()) "No stored DTCs" else "${dtcCodes.size} stored DTCs"

    return CarTelemetrySnapshot(
        status = status,
        primary = primary,
        summaryRows = summaryRows,
        dtcSummary = dtcSummary,
    )
}
