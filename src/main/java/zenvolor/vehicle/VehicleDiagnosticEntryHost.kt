/*
 * Runs each diagnostic entry point through the admission contract and pushes the admitted context
 * into the modules view model. For pre- and post-drive entries, it then hands that same context to
 * the scanner with the matching phase. Admission is redone on every call, so a profile that no
 * longer applies is replaced by the generic one before anything is bound or scanned.
 */
package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogScanPhase
import zenvolor.ui.modules.ModulesViewModel

/** Re-admits context on every entry and binds the admitted context to the modules view model. */
internal class VehicleDiagnosticEntryHost(
    private val contract: VehicleDiagnosticEntryContract,
    private val modulesViewModel: ModulesViewModel,
    private val diagnosticScanner: DriveLogDiagnosticScanPort,
) {
    /**
     * Binds only; the modules entry starts no scan.
     */
    fun modules(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): VehicleDiagnosticEntryContext {
        return contract.modules(identity, candidateProfile).also(::bind)
    }

    suspend fun preDrive(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): DriveLogModuleScanSnapshot = runBoundaryEntry(
        phase = DriveLogScanPhase.PRE,
        context = contract.preDrive(identity, candidateProfile),
    )

    suspend fun postDrive(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): DriveLogModuleScanSnapshot = runBoundaryEntry(
        phase = DriveLogScanPhase.POST,
        context = contract.postDrive(identity, candidateProfile),
    )

    private suspend fun runBoundaryEntry(
        phase: DriveLogScanPhase,
        context: VehicleDiagnosticEntryContext,
    ): DriveLogModuleScanSnapshot {
        // Binding before the suspend scan means the view model already shows the admitted context
        // while scanning, even if the scan fails or is cancelled.
        bind(context)
        return diagnosticScanner.scan(phase, context)
    }

    private fun bind(context: VehicleDiagnosticEntryContext) {
        modulesViewModel.setVehicleContext(context)
    }
}
