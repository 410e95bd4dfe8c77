package zenvolor.diagnostic.snapshot

import zenvolor.diagnostic.LayeredProviderEvidence
import zenvolor.diagnostic.LayeredTransportEvidence
import zenvolor.diagnostic.LayeredVehicleIdentityEvidence
import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import zenvolor.diagnostic.toLayeredScanEvidence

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

/**
 * Project per-layer [DiagnosticScanReport] data into module/provider summaries
 * subject to a provider -> layer mapping. Layers without completed modules are
 * skipped; a layer with no registered provider falls back to a provider ID built
 * from its layer ID.
 */
fun DiagnosticScanReport.oemModuleSummaries(
    providers: Map<DiagnosticLayerId, DiagnosticProviderDescriptor>,
): List<OemModuleSummary> = layerResults
    .filter { it.completedModules.isNotEmpty() }
    .map { result ->
        val descriptor = providers[result.layerId]
        // A layer with no registered descriptor still gets an ID, derived from its layer ID, so no
        // completed layer is left out of the summaries.
        val id = descriptor?.id ?: DiagnosticProviderId(result.layerId.value)
        // Module IDs keep the order of completedModules, and duplicates are not removed.
        val ids = result.completedModules.map { module -> module.moduleId }
        OemModuleSummary(providerId = id, moduleIds = ids)
    }

/**
 * Build a combined evidence envelope for a single scan.
 *
 * Delegates layered evidence construction to [toLayeredScanEvidence], then
 * synthesizes the combined OEM view by extracting vehicle identity, transport,
 * provider evidence, and correlating per-layer results to provider module summaries.
 */
fun DiagnosticScanReport.toOemDiagnosticSnapshot(
    facts: DiagnosticSessionFacts,
    routes: Map<DiagnosticLayerId, DiagnosticRouteDescriptor>,
    scanId: String,
    startedAtMs: Long,
    observedAtMs: Long,
    vehicleIdentity: VehicleIdentityState? = null,
    providers: Map<DiagnosticLayerId, DiagnosticProviderDescriptor> = emptyMap(),
    providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState> = emptyMap(),
    transportCapabilities: Set<DiagnosticTransportCapability> = emptySet(),
    liveFields: List<LiveFieldSnapshot> = emptyList(),
): OemDiagnosticSnapshot {
    // liveFields is not passed to the layered evidence. It only reaches the snapshot itself.
    val evidence = toLayeredScanEvidence(
        facts = facts,
        routes = routes,
        scanId = scanId,
        startedAtMs = startedAtMs,
        observedAtMs = observedAtMs,
        vehicleIdentity = vehicleIdentity,
        providers = providers,
        providerStates = providerStates,
        transportCapabilities = transportCapabilities,
    )
    // Vehicle and transport come only from the first evidence entry, so both are null when the
    // evidence list is empty. Entries without a provider are dropped rather than kept as nulls.
    return OemDiagnosticSnapshot(
        scanId = scanId,
        vehicleIdentity = evidence.firstOrNull()?.vehicleIdentity,
        transport = evidence.firstOrNull()?.transport,
        providers = evidence.mapNotNull { it.provider },
        modules = oemModuleSummaries(providers),
        liveFields = liveFields,
    )
}
