/*
 * Suspending port that scans modules for a phase and entry context, returning a snapshot.
 */
package zenvolor.vehicle

import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogScanPhase

interface DriveLogDiagnosticScanPort {
    suspend fun scan(
        phase: DriveLogScanPhase,
        context: VehicleDiagnosticEntryContext,
    ): DriveLogModuleScanSnapshot
}
