/*
 * Scans the modules, waits for the outcome, and sends each published module to telemetry
 * observation when the context is a MainActivity.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.State

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.entitlement.CommercialAdmission
import zenvolor.scanner.InstalledModuleScanExecutionResult
import zenvolor.ui.modules.ModuleActionSession
import zenvolor.ui.modules.ModulesViewModel

internal suspend fun scanAndObserveModules(
    session: ModuleActionSession<ActiveDiagnosticBorrow>,
    admission: CommercialAdmission,
    modulesViewModel: ModulesViewModel,
    dtcCodes: List<String>,
    androidContext: Context,
    currentRuntimeIdentity: State<VehicleIdentityState>,
    currentRuntimeProfile: State<VehicleProfile>
) {
    // Only a Published result leads to observation. A null state or module list leads to none, and
    // every other result is ignored. The vehicle profile is rebuilt from the current identity and
    // profile values for each module.
    when (
        val result = modulesViewModel.scanModulesAwaiting(
            session,
            dtcCodes,
            admission = admission
        )
    ) {
        is InstalledModuleScanExecutionResult.Published -> result.state?.modules?.forEach { module ->
            (androidContext as? MainActivity)?.observeTelemetryModuleScan(
                module,
                canonicalVehicleProfile(
                    currentRuntimeIdentity.value,
                    currentRuntimeProfile.value
                )
            )
        }
        else -> Unit
    }
}
