/*
 * Reads the codes of one selected module and waits for the result. It then passes the refreshed
 * module state to telemetry observation only when the read completed.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.State

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.entitlement.CommercialAdmission
import zenvolor.ui.modules.ModuleActionSession
import zenvolor.ui.modules.ModuleTileReadResult
import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel

internal suspend fun readSelectedModuleAndObserve(
    session: ModuleActionSession<ActiveDiagnosticBorrow>,
    admission: CommercialAdmission,
    modulesViewModel: ModulesViewModel,
    selected: ModuleUiState,
    dtcCodes: List<String>,
    androidContext: Context,
    currentRuntimeIdentity: State<VehicleIdentityState>,
    currentRuntimeProfile: State<VehicleProfile>
) {
    // The call suspends until the view model reports a read result.
    val result = modulesViewModel.readModuleCodesAwaiting(
        session,
        selected,
        dtcCodes,
        admission
    )
    // Other result kinds end here, so nothing is observed for them.
    if (result is ModuleTileReadResult.Completed) {
        // The module is looked up again by id in the current modulesState instead of using
        // selected, so the state observed is the one after the read. If no module matches, or the
        // context is not a MainActivity, nothing is observed.
        modulesViewModel.modulesState.value
            .firstOrNull { it.module.id == selected.module.id }
            ?.let {
                (androidContext as? MainActivity)?.observeTelemetryModuleScan(
                    it,
                    canonicalVehicleProfile(
                        currentRuntimeIdentity.value,
                        currentRuntimeProfile.value
                    )
                )
            }
    }
}
