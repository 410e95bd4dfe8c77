/*
 * Builds the owned-work action for an addressed UDS DTC read. runAddressedUdsReport captures the
 * model, session, modules and setup commands and returns a lambda. Given a dispatch lease, that
 * lambda runs the read with write authorization tied to the lease. Failures other than
 * cancellation come back as a report rather than as an exception.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.OwnershipEvidenceDispatchLease
import com.welrivex.dashobd.uds.UdsModuleResult
import com.welrivex.dashobd.uds.UdsModuleStatus
import com.welrivex.dashobd.uds.UdsScanReport
import com.welrivex.dashobd.vehicle.VehicleModule
import java.util.concurrent.CancellationException

/**
 * On failure the report lists one ERROR result per addressed module, with zero reached modules and
 * zero faults, and uses the exception message or "exception" as the note.
 */
private suspend fun modulesViewModelRunScanRunAddressedUdsReport(
    model: ModulesViewModel,
    session: DiagnosticSession,
    addressedModules: List<VehicleModule>,
    elmSetup: List<String>,
    lease: OwnershipEvidenceDispatchLease,
): UdsScanReport {
    return try {
        // The session is rewrapped with this call's lease before executeUdsWork reads any module.
        model.executeUdsWork(
            DiagnosticProviderCapability.DTC_READ,
            session.withPhysicalWriteAuthorization(lease),
            addressedModules,
            elmSetup,
        )
    } catch (cancellation: CancellationException) {
        // Rethrowing keeps cancellation from being turned into per-module errors.
        throw cancellation
    } catch (error: Throwable) {
        // A failed scan reports every addressed module as an error.
        UdsScanReport(
            modulesConfigured = addressedModules.size,
            modulesReached = 0,
            totalFaults = 0,
            results = addressedModules.map { module ->
                UdsModuleResult(module, UdsModuleStatus.ERROR, note = error.message ?: "exception")
            },
        )
    }
}

/** The addressed modules' DTC read as the owned-work action of RunAddressedUdsLayer. */
internal fun runAddressedUdsReport(
    model: ModulesViewModel,
    session: DiagnosticSession,
    addressedModules: List<VehicleModule>,
    elmSetup: List<String>,
): suspend (OwnershipEvidenceDispatchLease) -> UdsScanReport = { lease ->
    modulesViewModelRunScanRunAddressedUdsReport(model, session, addressedModules, elmSetup, lease)
}
