package zenvolor.diagnostic.snapshot

import zenvolor.diagnostic.LayeredProviderEvidence
import zenvolor.diagnostic.LayeredTransportEvidence
import zenvolor.diagnostic.LayeredVehicleIdentityEvidence

/**
 * Unlike LiveFieldSnapshot, not marked serializable; vehicle identity and transport evidence are
 * optional.
 */
data class OemDiagnosticSnapshot(
    val scanId: String,
    val vehicleIdentity: LayeredVehicleIdentityEvidence?,
    val transport: LayeredTransportEvidence?,
    val providers: List<LayeredProviderEvidence>,
    val modules: List<OemModuleSummary>,
    val liveFields: List<LiveFieldSnapshot>,
)
