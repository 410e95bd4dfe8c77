/*
 * Bundles a telemetry client, state store and local transport as one value.
 */
package zenvolor.telemetry

data class DebugTelemetryRuntime(
    val client: TelemetryClient,
    val store: TelemetryStateStore,
    val networkTransport: LocalTelemetryTransport,
)
