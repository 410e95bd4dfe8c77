package zenvolor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.LiveDiagnosticResult
import zenvolor.diagnostic.ServiceFunctionConfirmation
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.accountPresentationUpdates
import zenvolor.expertmode.ExpertModeEnableResult
import zenvolor.expertmode.ExpertModeServiceHolder
import zenvolor.expertmode.ExpertModeState
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.servicefunctions.ServiceFunctionsExitDecision
import zenvolor.ui.servicefunctions.ServiceFunctionsScreen
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import zenvolor.ui.servicefunctions.resolveServiceFunctionsExit
import zenvolor.ui.servicefunctions.serviceFunctionExecutionContext
import zenvolor.ui.servicefunctions.serviceFunctionLiveState

/**
 * The commercial access the account runtime reports (FREE until the account holds a tier) and the
 * expert-mode switch of the settings dialog, which runs ExpertModeService: switching on asks the
 * service (its tier gate) and shows the warning; confirming the warning activates it.
 */
internal class ExpertModeSettings(
    val commercialAccess: CommercialAccessPresentation,
    val active: Boolean,
    val showWarning: MutableState<Boolean>,
) {
    fun requestEnable() {
        if (ExpertModeServiceHolder.service.requestEnable() is ExpertModeEnableResult.ShowWarning) {
            showWarning.value = true
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (enabled) ExpertModeServiceHolder.service.acknowledgeWarning() else ExpertModeServiceHolder.service.disable()
    }
}

@Composable
internal fun rememberExpertModeSettings(): ExpertModeSettings {
    val source = AccountRuntimeHolder.gatekeeperOrFree() as? CommercialAccessSource
    val access = remember(source) { source?.accountPresentationUpdates() ?: flowOf(CommercialAccessPresentation()) }
        .collectAsState(CommercialAccessPresentation())
    val state = ExpertModeServiceHolder.service.state.collectAsState()
    val showWarning = remember { mutableStateOf(false) }
    return ExpertModeSettings(access.value, state.value is ExpertModeState.Active, showWarning)
}

/**
 * The service-functions page opened from the dashboard: the catalogue of function packs judged
 * against the connected adapter, vehicle and live state, and runs on an ELM session borrowed from
 * the live connection. It closes only while nothing runs (resolveServiceFunctionsExit).
 */
@Composable
internal fun ServiceFunctionsRoute(
    expertMode: ExpertModeSettings,
    adapterVoltage: String?,
    onOpenSettings: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val holder = ConnectionRepositoryHolder
    val sfViewModel = viewModel {
        ServiceFunctionsViewModel(
            evidenceRecorder = holder.evidenceRecorder(),
            connectionSessionId = holder::currentConnectionSessionId,
            driveSessionId = holder::currentDriveSessionId,
            beginOperation = holder::beginOperation,
        )
    }
    val scope = rememberCoroutineScope()
    val connectionState by holder.repository.state.collectAsState()
    val liveValues by holder.repository.liveValues.collectAsState()
    val adapterProfile by holder.repository.adapterProfile.collectAsState()
    val vehicle by holder.vehicleContext.context.collectAsState()
    val identity = rememberUpdatedState(vehicle.identity)
    val liveState = rememberUpdatedState(serviceFunctionLiveState(connectionState, liveValues, adapterVoltage))

    LaunchedEffect(vehicle.profile, adapterProfile, liveState.value.ignitionOn) {
        sfViewModel.loadFunctions(context, vehicle.profile, adapterProfile, liveState.value)
    }

    val runOnSession: (List<ServiceFunction>) -> Unit = { functions ->
        scope.launch {
            val profile = vehicle.profile
            val result = profile?.let {
                holder.diagnostics.withElmSession(it) { session ->
                    runServiceFunctions(sfViewModel, functions, it, identity, liveState, session)
                }
            }
            if (result !is LiveDiagnosticResult.Success) {
                sfViewModel.reportExecutionUnavailable(functions, "No live diagnostic session is available.")
            }
        }
    }

    Dialog(
        onDismissRequest = {
            if (resolveServiceFunctionsExit(sfViewModel.executionState.value) == ServiceFunctionsExitDecision.Close) onClose()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ServiceFunctionsScreen(
            commercialAccess = expertMode.commercialAccess,
            isExpertModeActive = expertMode.active,
            onRequestExpertMode = onOpenSettings,
            itemsByCategory = sfViewModel.itemsByCategory.collectAsState().value,
            vinValue = sfViewModel.vinValue.collectAsState().value,
            mileageValue = sfViewModel.mileageValue.collectAsState().value,
            onRefreshVin = { sfViewModel.refreshVin(null, holder.repository::requestManualVinResolution) },
            onRefreshMileage = { sfViewModel.refreshMileage(null, holder.repository::sendCommand) },
            onExecuteFunction = { runOnSession(listOf(it)) },
            onExecuteFunctions = runOnSession,
            onPrepareExecution = sfViewModel::prepareExecutionRequest,
            onConfirmAndExecute = { functions, _, execute ->
                val confirmation = adapterProfile?.let {
                    sfViewModel.confirmPreparedExecution(
                        functions,
                        serviceFunctionExecutionContext(
                            identity.value,
                            vehicle.profile,
                            it,
                            liveState.value.copy(durableLoggingActive = DriveLogRecordingHolder.isRecording),
                            holder.repository.currentTransportGeneration,
                        ),
                        explicitlyAuthorized = true,
                    )
                }
                if (confirmation == ServiceFunctionConfirmation.Ready) execute()
            },
            isExecuting = sfViewModel.isExecuting.collectAsState().value,
            executionLog = sfViewModel.executionLog.collectAsState().value,
            pendingUserAction = sfViewModel.pendingUserAction.collectAsState().value,
            onAcknowledgeUserAction = sfViewModel::acknowledgeUserAction,
        )
    }
}
