/*
 * Builds the service-functions page, the expert-mode settings the dashboard and settings dialog
 * share, and the top-level functions that the page's small forwarder objects call.
 * ServiceFunctionsRoute reads the connection repository's flows and the vehicle context, and it
 * reloads the catalogue through the view model whenever the profile, adapter, ignition or retry
 * counter changes. Each run starts a coroutine on a session opened by the diagnostics holder, and
 * the job is kept so the exit controller can cancel it. Page state such as runJob, exitMessage,
 * loadError and requestId lives in remembered MutableStates that the forwarders receive as erased
 * MutableState<*> or State<*>. The forwarders cast these back to their real types, which is why
 * the file suppresses unchecked casts.
 */
@file:Suppress("UNCHECKED_CAST")

package zenvolor

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import kotlinx.coroutines.Job
import zenvolor.diagnostic.OperationExecutionState
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.servicefunctions.ServiceFunctionCatalogLoadState
import zenvolor.ui.servicefunctions.ServiceFunctionsExitController
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.vehicle.ResolvedVehicleContext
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
import zenvolor.ui.servicefunctions.ServiceFunctionsScreen
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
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
    /**
     * Only a ShowWarning answer raises the warning flag. Any other result leaves showWarning as it
     * was, and the mode is not activated here; activation waits for setEnabled(true) once the
     * warning is confirmed.
     */
    fun requestEnable() {
        if (ExpertModeServiceHolder.service.requestEnable() is ExpertModeEnableResult.ShowWarning) {
            showWarning.value = true
        }
    }

    /**
     * True does not switch the mode on directly: it acknowledges the warning, so the service
     * decides whether that activates. False disables.
     */
    fun setEnabled(enabled: Boolean) {
        if (enabled) ExpertModeServiceHolder.service.acknowledgeWarning() else ExpertModeServiceHolder.service.disable()
    }
}

/**
 * A new ExpertModeSettings is built on every recomposition. The showWarning state is remembered,
 * so every instance shares it and the flag survives recomposition.
 */
@Composable
internal fun rememberExpertModeSettings(): ExpertModeSettings {
    // The safe cast turns a gatekeeper that is not a CommercialAccessSource into null. Keying
    // remember on source means a different gatekeeper gets a fresh flow, and a null source yields
    // one default CommercialAccessPresentation.
    val source = AccountRuntimeHolder.gatekeeperOrFree() as? CommercialAccessSource
    val access = remember(source) { source?.accountPresentationUpdates() ?: flowOf(CommercialAccessPresentation()) }
        .collectAsState(CommercialAccessPresentation())
    // active is derived from the service's state flow on each recomposition, so it follows changes
    // the service makes itself, such as a disable.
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
    // The view model is created once per owner. The session ids are passed as method references,
    // so each call reads the holder's current ids rather than values fixed at creation.
    val sfViewModel = viewModel {
        ServiceFunctionsViewModel(
            evidenceRecorder = holder.evidenceRecorder(),
            connectionSessionId = holder::currentConnectionSessionId,
            driveSessionId = holder::currentDriveSessionId,
            beginOperation = holder::beginOperation,
        )
    }
    // Runs launched on this scope belong to the composition and are cancelled when the route
    // leaves it.
    val scope = rememberCoroutineScope()
    val connectionState by holder.repository.state.collectAsState()
    val liveValues by holder.repository.liveValues.collectAsState()
    val adapterProfile by holder.repository.adapterProfile.collectAsState()
    val vehicle by holder.vehicleContext.context.collectAsState()
    // Callbacks created earlier read these holders at call time. A run or confirmation started
    // later therefore sees the latest identity, vehicle, adapter profile and live state rather
    // than the first composition's values.
    val identity = rememberUpdatedState(vehicle.identity)
    val vehicleState = rememberUpdatedState(vehicle)
    val adapterProfileState = rememberUpdatedState(adapterProfile)
    // The live state is recomputed on every recomposition from the connection state, the live
    // values and the adapter voltage passed in.
    val liveState = rememberUpdatedState(serviceFunctionLiveState(connectionState, liveValues, adapterVoltage))

    // The page's exit: closes while nothing runs, asks before cancelling a cancellable run (whose
    // job then ends), and says why a run that can't be cancelled keeps the page open.
    val runJob = remember { mutableStateOf<Job?>(null) }
    val exitMessage = remember { mutableStateOf<String?>(null) }
    // Remembered without keys, the controller keeps the onClose lambda from the first composition.
    // onRequestCancel cancels whatever job runJob holds at that moment, and does nothing while it
    // is null.
    val exitController = remember {
        ServiceFunctionsExitController(
            currentState = { sfViewModel.executionState.value },
            onClose = onClose,
            onRequestCancel = { runJob.value?.cancel() },
            onBlockedMessage = { exitMessage.value = it },
        )
    }
    val executionState by sfViewModel.executionState.collectAsState()
    // Every distinct execution state restarts this effect, so the controller sees each transition,
    // for example Running to Idle, which also removes a stale blocked message.
    LaunchedEffect(executionState) {
        exitController.onStateChanged(executionState)
        if (executionState is OperationExecutionState.Idle) exitMessage.value = null
    }

    // A catalogue that could not be read whole says so; RETRY reads it again.
    val requestId = remember { mutableStateOf(0) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val catalogLoadState by sfViewModel.catalogLoadState.collectAsState()
    // errorText maps Partial and Unavailable to text and every other state to null. Each new load
    // state therefore either shows the error dialog or clears it.
    LaunchedEffect(catalogLoadState) { loadError.value = catalogLoadState.errorText() }

    // A change in any key cancels the running load and starts another. Other live-state fields do
    // not trigger a reload; only ignitionOn does, though the whole live state at launch time is
    // passed in. Bumping requestId forces a reload even when nothing else changed.
    LaunchedEffect(vehicle.profile, adapterProfile, liveState.value.ignitionOn, requestId.value) {
        sfViewModel.loadFunctions(context, vehicle.profile, adapterProfile, liveState.value)
    }

    // Each call replaces runJob with the new job without cancelling the previous one, so an exit
    // cancel reaches only the most recently started run.
    val runOnSession: (List<ServiceFunction>) -> Unit = { functions ->
        runJob.value = scope.launch {
            // The profile is read when the coroutine starts. With a null profile, result stays
            // null and falls through to the unavailable report below.
            val profile = vehicle.profile
            val result = profile?.let {
                // The session runs the functions inside withElmSession, and that call's
                // LiveDiagnosticResult decides whether the unavailable report below fires.
                holder.diagnostics.withElmSession(it) { session ->
                    runServiceFunctions(sfViewModel, functions, it, identity, liveState, session)
                }
            }
            // Any result other than Success gets the same fixed message: a null profile, or a
            // session that returned a failure.
            if (result !is LiveDiagnosticResult.Success) {
                sfViewModel.reportExecutionUnavailable(functions, "No live diagnostic session is available.")
            }
        }
    }

    // A back press or outside tap goes through the exit controller, like the back button, so
    // dismissing never closes the page past a running job. usePlatformDefaultWidth = false lets
    // the content set its own width.
    Dialog(
        onDismissRequest = RequestServiceFunctionsExit.create(exitController),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column {
            // The header forwarders are cast to composable lambdas and called in place, so they
            // compose inside this Row in order: back, title, then the cancel confirmation.
            Row(verticalAlignment = Alignment.CenterVertically) {
                (RenderServiceFunctionsBackButton.create(exitController) as @Composable () -> Unit)()
                (RenderServiceFunctionsTitle.create(tr(StringKey.DASHBOARD_SERVICE_FUNCTIONS)) as @Composable () -> Unit)()
                (RenderServiceFunctionsCancelConfirmation.create(exitController) as @Composable () -> Unit)()
            }
            // The reason a run keeps the page open appears under the header only while the
            // controller has set one.
            exitMessage.value?.let { Text(it, color = ZenvoLorTheme.colors.textMuted, style = ZenvoLorTheme.typography.small) }
            // A single function is wrapped in a one-element list, so single and batch runs share
            // runOnSession. Confirmed runs go instead through the confirmation forwarder, which
            // receives the updated-state holders and withDriveLogState.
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
                onConfirmAndExecute = ConfirmAndExecuteServiceFunctions.create(
                    withDriveLogState, identity, sfViewModel, vehicleState, adapterProfileState, liveState,
                ) as (List<ServiceFunction>, String, () -> Unit) -> Unit,
                isExecuting = sfViewModel.isExecuting.collectAsState().value,
                executionLog = sfViewModel.executionLog.collectAsState().value,
                pendingUserAction = sfViewModel.pendingUserAction.collectAsState().value,
                onAcknowledgeUserAction = AcknowledgeServiceFunctionUserAction.create(sfViewModel),
            )
        }
        if (loadError.value != null) {
            AlertDialog(
                onDismissRequest = DismissServiceFunctionsLoadError.create(loadError),
                text = RenderServiceFunctionsLoadError.create(loadError) as @Composable () -> Unit,
                confirmButton = {
                    TextButton(onClick = {
                        DismissServiceFunctionsLoadError.create(loadError)()
                        RetryServiceFunctionsLoad.create(requestId)()
                    }) { Text(tr(StringKey.DASHBOARD_ACTION_RETRY), color = ZenvoLorTheme.colors.textPrimary) }
                },
                dismissButton = {
                    TextButton(onClick = DismissServiceFunctionsLoadError.create(loadError)) {
                        Text(tr(StringKey.SERVICE_DISMISS), color = ZenvoLorTheme.colors.textMuted)
                    }
                },
                containerColor = ZenvoLorTheme.colors.elevated,
            )
        }
    }
}

/** The catalogue's packaged-data issues as the load error shows them; null when it loaded whole. */
private fun ServiceFunctionCatalogLoadState.errorText(): String? = when (this) {
    is ServiceFunctionCatalogLoadState.Partial -> issues.joinToString("\n") { it.toString() }
    is ServiceFunctionCatalogLoadState.Unavailable -> issues.joinToString("\n") { it.toString() }
    else -> null
}

/** The live state a confirmed run is judged with: durable logging is on while a drive log records. */
private val withDriveLogState: (VehicleLiveState) -> VehicleLiveState =
    { it.copy(durableLoggingActive = DriveLogRecordingHolder.isRecording) }

// Members the page's forwarders (ConfirmAndExecuteServiceFunctions, AcknowledgeServiceFunctionUserAction,
// RequestServiceFunctionsExit, the Render* contents, DismissServiceFunctionsLoadError and
// RetryServiceFunctionsLoad) call.

/**
 * A confirmed run (the confirmation dialog's CONFIRM): the prepared functions are confirmed against
 * the connected vehicle, adapter and live state, and run only once the view model reports Ready.
 */
internal fun confirmAndExecuteServiceFunctions(
    withDriveLog: Function1<*, *>,
    identity: State<*>,
    viewModel: ServiceFunctionsViewModel,
    vehicle: State<*>,
    adapterProfile: State<*>,
    liveState: State<*>,
    functions: List<*>,
    confirmationText: String,
    execute: () -> Unit,
) {
    // Without an adapter profile the function returns before confirming, and execute is never
    // called.
    val adapter = adapterProfile.value as AdapterCapabilityProfile? ?: return
    // Durable logging is set from the drive log's recording flag as it is at confirmation time,
    // not when the live state was produced.
    val live = (withDriveLog as (VehicleLiveState) -> VehicleLiveState)(liveState.value as VehicleLiveState)
    // The context carries the transport generation read at this moment, together with explicit
    // authorization, for the view model's confirmation check.
    val confirmation = viewModel.confirmPreparedExecution(
        functions as List<ServiceFunction>,
        serviceFunctionExecutionContext(
            identity.value as VehicleIdentityState?,
            (vehicle.value as ResolvedVehicleContext).profile,
            adapter,
            live,
            ConnectionRepositoryHolder.repository.currentTransportGeneration,
        ),
        explicitlyAuthorized = true,
    )
    // Any confirmation other than Ready leaves execute uncalled, so nothing runs from this path.
    if (confirmation == ServiceFunctionConfirmation.Ready) execute()
}

/** A step waiting on the user (ACTION REQUIRED's CONTINUE) goes on. */
internal fun acknowledgeServiceFunctionUserAction(viewModel: ServiceFunctionsViewModel) {
    viewModel.acknowledgeUserAction()
}

/** Back, or a dismiss of the page: the exit controller decides (close, confirm the cancel, or say why not). */
internal fun onServiceFunctionsExit(controller: ServiceFunctionsExitController) {
    // The controller chooses between closing, showing the cancel confirmation, or setting the
    // blocked message.
    controller.requestExit()
}

/** The page's back button. */
internal fun serviceFunctionsExitNavigationContent(controller: ServiceFunctionsExitController, composer: Composer, changed: Int) {
    // The composable lambda is called as a (Composer, Int) -> Unit with the caller's composer and
    // change flags. The same pattern is used by each content function below.
    val content: @Composable () -> Unit = {
        TextButton(onClick = RequestServiceFunctionsExit.create(controller)) {
            // The button reuses RequestServiceFunctionsExit, so back and dialog dismiss take the
            // same exit path.
            Text(tr(StringKey.GARAGE_BACK), color = ZenvoLorTheme.colors.textPrimary, style = ZenvoLorTheme.typography.label)
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** The cancel confirmation a cancellable run asks for before the page closes. */
internal fun serviceFunctionsExitActionsContent(controller: ServiceFunctionsExitController, composer: Composer, changed: Int) {
    // The dialog appears only while the controller's confirmationVisible flow is true. CONFIRM
    // calls confirmCancellation; DISMISS or an outside tap calls dismissConfirmation.
    val content: @Composable () -> Unit = {
        if (controller.confirmationVisible.collectAsState().value) {
            AlertDialog(
                onDismissRequest = controller::dismissConfirmation,
                title = { Text(tr(StringKey.SERVICE_EXECUTING)) },
                confirmButton = {
                    TextButton(onClick = controller::confirmCancellation) { Text(tr(StringKey.SERVICE_CONFIRM)) }
                },
                dismissButton = {
                    TextButton(onClick = controller::dismissConfirmation) { Text(tr(StringKey.SERVICE_DISMISS)) }
                },
            )
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** The load error dismissed. */
internal fun onServiceFunctionsLoadErrorAction(loadError: MutableState<*>) {
    (loadError as MutableState<String?>).value = null
}

/** The load error's text: the packaged-data issues found. */
internal fun serviceFunctionsLoadErrorContent(loadError: MutableState<*>, composer: Composer, changed: Int) {
    // A null error shows as an empty text rather than failing.
    val content: @Composable () -> Unit = {
        Text((loadError.value as String?).orEmpty(), color = ZenvoLorTheme.colors.textMuted, style = ZenvoLorTheme.typography.small)
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** Tag of the page's title. */
const val ServiceFunctionsTitleTag = "sf-title"

/** The page's title. */
internal fun serviceFunctionsTitleContent(title: String, composer: Composer, changed: Int) {
    // The test tag lets UI tests find the title by ServiceFunctionsTitleTag.
    val content: @Composable () -> Unit = {
        Text(title, Modifier.testTag(ServiceFunctionsTitleTag), color = ZenvoLorTheme.colors.textPrimary, style = ZenvoLorTheme.typography.h2)
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** RETRY: the catalogue is read again. */
internal fun onServiceFunctionsRequestAction(requestId: MutableState<*>) {
    // The load effect is keyed on this value, so any change triggers a reload; for example, 0
    // becomes 1.
    val id = requestId as MutableState<Int>
    // Even at Int.MAX_VALUE the increment wraps to a different value, so retry still triggers a
    // reload.
    id.value = id.value + 1
}
