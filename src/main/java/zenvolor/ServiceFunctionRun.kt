/*
 * Runs prepared service functions on an open diagnostic session and suspends until the view model
 * returns their result. It first builds an execution context from the current runtime identity,
 * the chosen vehicle profile, the session adapter's profile, the live state and the repository's
 * transport generation. It then hands the functions, the session and that context to the view
 * model.
 */
package zenvolor

import androidx.compose.runtime.State

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.ui.servicefunctions.ServiceFunctionExecutionResult
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import zenvolor.ui.servicefunctions.serviceFunctionExecutionContext

internal suspend fun runServiceFunctions(
    sfViewModel: ServiceFunctionsViewModel,
    functions: List<ServiceFunction>,
    profile: VehicleProfile,
    currentRuntimeIdentity: State<VehicleIdentityState?>,
    currentSfLiveState: State<VehicleLiveState>,
    session: DiagnosticSession,
): ServiceFunctionExecutionResult {
    // Both State values are read once here when the context is built, and they are not re-read
    // while the functions execute.
    val context = serviceFunctionExecutionContext(
        currentRuntimeIdentity.value,
        profile,
        session.adapter.profile,
        // The live state is refreshed with the current drive log recording flag.
        currentSfLiveState.value.copy(durableLoggingActive = DriveLogRecordingHolder.isRecording),
        ConnectionRepositoryHolder.repository.currentTransportGeneration,
    )
    return sfViewModel.executePreparedFunctionsAwaiting(functions, session, context)
}
