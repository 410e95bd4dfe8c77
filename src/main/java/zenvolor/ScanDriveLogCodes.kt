/*
 * Runs scanAllCodesForDriveLog in DriveLogScanPhase.PRE, passing the diagnostic host and the
 * identity and profile state holders through, and returns its module scan snapshot.
 */
package zenvolor

import androidx.compose.runtime.State

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogScanPhase
import zenvolor.vehicle.VehicleDiagnosticEntryHost

internal suspend fun scanDriveLogCodes(
    host: VehicleDiagnosticEntryHost,
    identity: State<VehicleIdentityState>,
    profile: State<VehicleProfile>,
): DriveLogModuleScanSnapshot = scanAllCodesForDriveLog(
    host,
    identity,
    profile,
    DriveLogScanPhase.PRE,
)
