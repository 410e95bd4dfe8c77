/*
 * Builds a serializable log entry from a finished scan report. The per-layer evidence is derived
 * from the report and its session context, the module summaries come from the provider map, and
 * the caller's DTC codes and live fields are copied in as given.
 */
package zenvolor.diagnostic.snapshot

import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import zenvolor.diagnostic.toLayeredScanEvidence

/**
 * Only the first six parameters are required; when omitted, the operation is recorded as
 * MODULE_DISCOVERY.
 */
fun DiagnosticScanReport.toDiagnosticScanLogEntry(
    facts: DiagnosticSessionFacts,
    routes: Map<DiagnosticLayerId, DiagnosticRouteDescriptor>,
    scanId: String,
    scanContext: DiagnosticScanContext,
    startedAtMs: Long,
    observedAtMs: Long,
    rawOperationId: String? = null,
    operationType: DiagnosticProviderCapability = DiagnosticProviderCapability.MODULE_DISCOVERY,
    vehicleIdentity: VehicleIdentityState? = null,
    providers: Map<DiagnosticLayerId, DiagnosticProviderDescriptor> = emptyMap(),
    providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState> = emptyMap(),
    transportCapabilities: Set<DiagnosticTransportCapability> = emptySet(),
    dtcCodes: List<String> = emptyList(),
    liveFields: List<LiveFieldSnapshot> = emptyList(),
): DiagnosticScanLogEntry {
    // Arguments are passed by position, so their order must match the evidence builder's parameter
    // order. The scan context is not used here.
    val evidence = toLayeredScanEvidence(
        facts, routes, scanId, startedAtMs, observedAtMs, rawOperationId, operationType, vehicleIdentity,
        providers, providerStates, transportCapabilities,
    )
    // The default empty providers map is what the module summaries are built from.
    return DiagnosticScanLogEntry(scanId, scanContext, evidence, oemModuleSummaries(providers), dtcCodes, liveFields)
}
