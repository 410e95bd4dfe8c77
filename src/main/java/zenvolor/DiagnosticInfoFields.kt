package zenvolor

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.ConnectionState
import zenvolor.diagnostic.NormalizedSignalPidMap
import zenvolor.domain.NormalizedSignal
import zenvolor.obd.PidCatalogLoader
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.DashboardState

// The key/value sections a diagnostic report and a drive log carry about the connection, the
// adapter and the vehicle. The exporters redact the values.

/** A null state (none known) gives an empty section. */
internal fun diagnosticConnectionInfo(state: ConnectionState?): Map<String, String> = when (state) {
    null -> emptyMap()
    is ConnectionState.Error -> mapOf("state" to "Error", "message" to state.message) +
        state.probeResult?.let { mapOf("probeStage" to it.stage.name, "probeMessage" to it.userMessage) }.orEmpty()
    is ConnectionState.Connecting -> mapOf("state" to "Connecting", "step" to state.step)
    is ConnectionState.Reconnecting -> mapOf("state" to "Reconnecting", "step" to state.step)
    is ConnectionState.VehicleLost -> mapOf("state" to "VehicleLost", "step" to state.step)
    else -> mapOf("state" to state::class.simpleName.orEmpty())
}

/** Without a candidate only the dashboard's adapter name is known. */
internal fun diagnosticAdapterInfo(candidate: AdapterCandidate?, dashboardState: DashboardState): Map<String, String> =
    if (candidate == null) {
        mapOf("name" to dashboardState.adapterName)
    } else {
        mapOf(
            "name" to candidate.displayName,
            "transportId" to candidate.transportId,
            "profileId" to candidate.profileId,
            "confidence" to candidate.confidence.name,
            "capabilities" to candidate.capabilities.joinToString(",") { it.name },
            "identity" to candidate.lastProbe?.rawAdapterIdentity.orEmpty(),
        )
    }

internal fun diagnosticVehicleInfo(car: CarSettings): Map<String, String> = mapOf(
    "vehicleType" to car.vehicleType.name,
    "year" to car.year,
    "make" to car.make,
    "model" to car.model,
    "trim" to car.trim,
    "engine" to car.engine,
    "fuelType" to car.fuelType.name,
    "transmission" to car.transmissionType.name,
)

/** A command outside the PID catalog, or a catalog PID without a signal, gives null. */
internal fun pidCommandToNormalizedSignal(command: String): NormalizedSignal? =
    PidCatalogLoader.getByCommand()[command]?.let(NormalizedSignalPidMap::pidToNormalizedSignal)
