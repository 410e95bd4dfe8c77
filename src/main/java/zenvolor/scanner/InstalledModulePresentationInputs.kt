/*
 * Gathers the identifiers, timing, session facts, vehicle data and polled readings for one scan
 * into a single immutable value with no behaviour of its own.
 */
package zenvolor.scanner

import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import zenvolor.diagnostic.snapshot.DiagnosticScanContext
import zenvolor.diagnostic.snapshot.LiveFieldSnapshot

/**
 * Only vehicleIdentity and rawOperationId may be null, either list may be empty, and nothing here
 * orders startedAtMs against observedAtMs.
 */
data class InstalledModulePresentationInputs(
    val scanId: String,
    val scanContext: DiagnosticScanContext,
    val startedAtMs: Long,
    val observedAtMs: Long,
    val rawOperationId: String?,
    val operationType: DiagnosticProviderCapability,
    val facts: DiagnosticSessionFacts,
    val vehicleIdentity: VehicleIdentityState?,
    val pollingDtcCodes: List<String>,
    val liveFields: List<LiveFieldSnapshot>,
)
