/*
 * Runs the all-codes drive-log scan in the POST phase and returns its module snapshot. Identity
 * and profile are passed as State holders rather than values, so nothing is read from them when
 * this object is built.
 */
package zenvolor

import androidx.compose.runtime.State
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogScanPhase
import zenvolor.vehicle.VehicleDiagnosticEntryHost

internal class FinalizeActiveDriveLogScan(
    private val host: VehicleDiagnosticEntryHost,
    private val identityState: State<VehicleIdentityState>,
    private val profileState: State<VehicleProfile?>
) {
    suspend operator fun invoke(): DriveLogModuleScanSnapshot {
        return scanAllCodesForDriveLog(
            host = host,
            identity = identityState,
            profile = profileState,
            phase = DriveLogScanPhase.POST
        )
    }
}
