/*
 * Draws the garage screen and routes every slot action to the garage classes. The gatekeeper,
 * repository, lifecycle host, commercial policy and apply host are each built once and share one
 * gatekeeper. The slot list and dirty flag live in Compose state and are reloaded whenever
 * generation changes. step bumps generation after an action's coroutines finish. VIN autofill
 * comes from rememberGarageVinAutofill, and its states are handed to the autofill forwarders.
 * Failures land in actionMessage, which is shown at the bottom. Helpers below map the live
 * connection to a session identity and read the stored car settings.
 */
package zenvolor

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import zenvolor.account.AccountRuntimeHolder
import zenvolor.db.AppDatabase
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.garage.GarageAutofillApplyHost
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.SessionVehicleIdentity
import zenvolor.preferences.UiPreferenceActions
import zenvolor.vehicle.VehicleProfileRepository
import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSlotLifecycleHost
import zenvolor.ui.garage.GarageScreen
import zenvolor.ui.garage.GarageSlotData
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.CarSettings
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * The garage opened from the dashboard: GarageScreen over the app's GarageRepository and
 * GarageSlotLifecycleHost, each action through its forwarder and garage step. Slots above 1 stay behind
 * the account's SAVABLE_PROFILES gate.
 */
@Composable
internal fun GarageRoute(onBack: () -> Unit) {
    // Only the application context derived from this is kept by the repository.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gatekeeper = remember { AccountRuntimeHolder.gatekeeperOrFree() }
    val repository = remember {
        // sessionIdentity is given as a function reference, so the repository reads the connected
        // vehicle when it asks rather than when the garage opens.
        GarageRepository(
            AppDatabase.getDb().garageSlotDao(),
            context.applicationContext,
            sessionIdentity = ::connectedVehicleIdentity,
            gatekeeper = gatekeeper,
        )
    }
    // The host, policy and apply host all use the same gatekeeper as the repository, so all of
    // them see the same tier.
    val host = remember { GarageSlotLifecycleHost(repository, gatekeeper) }
    val policy = remember { GarageCommercialPolicy(gatekeeper) }
    val applyHost = remember {
        GarageAutofillApplyHost(AppDatabase.getDb(), repository, VehicleProfileRepository(AppDatabase.getDb().vehicleProfileDao()), gatekeeper)
    }
    // The autofill's owner, prompt, status and slot index come from here. Its presenter, VIN, view
    // state and conflicts come from the inner autofill.
    val vinAutofill = rememberGarageVinAutofill()
    val autofill = vinAutofill.autofill
    // Follows the host's active slot, so activating a slot redraws the highlight without a reload.
    val activeSlot by host.activeSlotIndex.collectAsState()
    val slots = remember { mutableStateOf(emptyList<GarageSlotData>()) }
    val dirty = remember { mutableStateOf(false) }
    val actionMessage = remember { mutableStateOf("") }
    // Bumping this counter is the only trigger for reloading slots and the dirty flag.
    val generation = remember { mutableIntStateOf(0) }
    // The messages are resolved during composition and captured by each forwarder as plain
    // strings.
    val retryMessage = tr(StringKey.DASHBOARD_ACTION_RETRY)
    val plusMessage = tr(StringKey.SERVICE_PLUS_REQUIRED_BANNER)

    // Runs once on first composition with 0, and again after each bump, replacing any load still
    // in progress.
    LaunchedEffect(generation.intValue) {
        // Only slot index, name and snapshot JSON are copied into the screen's data.
        slots.value = repository.getAllSlots().map { GarageSlotData(it.slotIndex, it.name, it.snapshotJson) }
        dirty.value = repository.isDirty()
    }

    // Each action runs through its MainActivity forwarder with a fresh admission in a child scope;
    // once the action's work is done the slots are read again.
    fun step(action: (CoroutineScope) -> Unit) {
        // Clears the previous result, so a message shown afterwards belongs to this action.
        actionMessage.value = ""
        // The new job is a child of the composition scope's job, so leaving the screen cancels any
        // work still running.
        val job = Job(scope.coroutineContext[Job])
        // Anything the action launches on the scope it receives becomes a child of this job.
        action(CoroutineScope(scope.coroutineContext + job))
        // complete() does not wait. It moves the job to completing until its children finish. With
        // no children, as in onActivate, where the action ignores its scope, the job is complete
        // at once.
        job.complete()
        // The handler runs when the job finishes, or immediately if it already has. Either way the
        // slots are read only after the action's launched work ends.
        job.invokeOnCompletion { generation.intValue++ }
    }

    Box(Modifier.fillMaxSize()) {
        GarageScreen(
            slots = slots.value,
            activeSlotIndex = activeSlot,
            isPlusUser = gatekeeper.isAllowed(ZenvoLorFeature.SAVABLE_PROFILES),
            isDirty = dirty.value,
            onActivate = { slot ->
                step { SwitchGarageSlot.create(host, gatekeeper, retryMessage, plusMessage, actionMessage)(slot) }
            },
            onRename = { slot, name ->
                step {
                    // policy.admit() runs inside the lambda, so each tap gets an admission taken
                    // at that moment.
                    RenameGarageSlot.create(it, host, policy.admit(), gatekeeper, retryMessage, plusMessage, actionMessage)(slot, name)
                }
            },
            onDuplicate = { from, to ->
                step {
                    // The first argument is the source slot and the second the target.
                    // DuplicateGarageSlot passes them on in that order.
                    DuplicateGarageSlot.create(it, host, policy.admit(), gatekeeper, retryMessage, plusMessage, actionMessage)(from, to)
                }
            },
            onSaveCurrentConfig = { slot ->
                step {
                    // The policy is passed alongside its own admission, for the save step.
                    SaveConfigToGarageSlot.create(it, policy, policy.admit(), host, gatekeeper, retryMessage, plusMessage, actionMessage)(slot)
                }
            },
            onSaveAndActivate = { target, saveFirst ->
                step {
                    // saveFirst is the slot to save before switching. When it is null,
                    // onSaveAndActivateGarageSlot launches nothing.
                    SaveAndActivateGarageSlot.create(it, policy, policy.admit(), host, gatekeeper, retryMessage, plusMessage, actionMessage)(target, saveFirst)
                }
            },
            onDelete = { slot ->
                step {
                    // Removal goes through the same child-scope step, so the list is reloaded
                    // after the delete finishes.
                    RemoveGarageSlot.create(it, host, policy.admit(), gatekeeper, retryMessage, plusMessage, actionMessage)(slot)
                }
            },
            onUpgradeClick = {},
            onBack = onBack,
            autofillSlotIndex = vinAutofill.slotIndex,
            autofillState = autofill.viewState.value,
            autofillConflicts = autofill.conflicts.value,
            onAttemptAutofill = { slot ->
                AttemptGarageAutofill.create(
                    policy.admit(), policy, vinAutofill.owner, scope, gatekeeper, retryMessage, plusMessage, actionMessage,
                    repository, autofill.presenter, context, vinAutofill.prompt, autofill.vin, vinAutofill.status, autofill.conflicts,
                )(slot)
            },
            onAutofillConfirm = { slot, selection ->
                val flow = vinAutofill.prompt.value
                val patch = autofill.viewState.value.patch
                if (flow != null && patch != null) {
                    // Runs only when both the prompt flow and the decoded patch are present;
                    // otherwise the confirm tap does nothing. It does not go through step, which
                    // is why generation is handed in.
                    ApplyGarageAutofillResult.create(
                        flow, patch, scope, applyHost, policy, context, vinAutofill.owner, autofill.presenter, gatekeeper,
                        retryMessage, plusMessage, actionMessage, autofill.viewState, vinAutofill.prompt, autofill.conflicts,
                        vinAutofill.status, generation,
                    )(slot, selection)
                }
            },
            onAutofillDiscard = {
                CancelVinAutofill.create(autofill.presenter)()
                vinAutofill.owner.cancel()
                DismissVinPrompt.create(vinAutofill.prompt)()
            },
        )
        // Drawn after GarageScreen inside the Box, so the VIN prompt sits above the screen.
        GarageVinPrompt(vinAutofill)
        // An empty message, as set by step at each action's start, hides the text.
        if (actionMessage.value.isNotEmpty()) {
            Text(
                actionMessage.value,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                color = ZenvoLorTheme.colors.textMuted,
                style = ZenvoLorTheme.typography.body,
            )
        }
    }
}

/** The connected vehicle's identity as the live connection resolved it (null while none is). */
private fun connectedVehicleIdentity(): SessionVehicleIdentity? =
    ConnectionRepositoryHolder.vehicleContext.identity.value?.takeIf { it.vin != null }?.let {
        // An identity without a VIN gives null. Otherwise the VIN and the detected year, make,
        // model and trim are copied.
        SessionVehicleIdentity(it.vin, it.detectedYear, it.detectedMake, it.detectedModel, it.detectedTrim)
    }

/** The car settings as the vehicle override, the fuel and transmission choices and the UI preferences hold them. */
internal fun loadCarSettings(context: Context): CarSettings {
    // Missing override fields become empty strings, and the year is turned into text, so a null
    // year gives "".
    val override = loadVehicleOverride(context)
    val preferences = loadUiPreferences(context)
    return CarSettings(
        year = override.year?.toString().orEmpty(),
        make = override.make.orEmpty(),
        model = override.model.orEmpty(),
        trim = override.trim.orEmpty(),
        engine = override.engine.orEmpty(),
        fuelType = loadFuelType(context),
        fuelTypeProvenance = UiPreferenceActions.loadFuelTypeProvenance(context),
        transmissionType = UiPreferenceActions.loadTransmissionType(context),
        shiftLightEnabled = preferences.shiftLightEnabled,
        redlineRpm = preferences.redlineRpm,
    )
}
