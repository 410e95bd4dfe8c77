@file:Suppress("UNCHECKED_CAST")

package zenvolor

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vin.VehicleProfileMerger
import com.welrivex.dashobd.vin.VehicleProfilePatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageAutofillApplyHost
import zenvolor.garage.GarageAutofillFlow
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageRepository
import zenvolor.ui.i18n.StringCatalog
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.VinAutofillPresenter
import zenvolor.ui.vin.VinAutofillUiState
import zenvolor.ui.vin.VinAutofillViewState

// The garage's VIN autofill, through the MainActivity forwarders 248-252, 287-290 and 298: a slot's
// autofill opens a VIN prompt for that slot (its saved VIN filled in), where the VIN can be typed or
// read from the connected vehicle; its decode (the car settings' presenter, repository and lookup
// consent) shows as GarageScreen's preview, whose confirm applies the patch to the slot through
// GarageAutofillApplyHost and whose discard drops it.

/** Tag of the garage's VIN prompt. */
const val GarageVinPromptTag = "garage-vin-prompt"

/**
 * The slot action sheet's autofill: behind the garage's SAVABLE_PROFILES admission, begins the
 * slot's autofill flow and opens the VIN prompt with the slot's saved VIN.
 */
internal fun onGarageAutofillAction(
    admission: CommercialAdmission?,
    policy: GarageCommercialPolicy,
    owner: GarageAutofillFlowOwner,
    scope: CoroutineScope,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    repository: GarageRepository,
    presenter: VinAutofillPresenter,
    context: Context,
    flow: MutableState<*>,
    vin: MutableState<*>,
    status: MutableState<*>,
    conflicts: MutableState<*>,
    slot: Int,
) {
    if (policy.check(admission) != null) {
        garageNotApplied(gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
        return
    }
    scope.launch {
        val saved = repository.loadSlot(slot)?.let { repository.decodeSnapshot(it).vehicle.vin }
        (vin as MutableState<String>).value = saved.orEmpty()
        OpenGarageFlow.create(owner.begin(slot, admission), owner, presenter, flow, vin, status, conflicts)()
    }
}

/** Shows the prompt for a flow still current: the presenter judges the prompt's VIN afresh. */
internal fun openGarageFlow(
    flow: GarageAutofillFlow,
    owner: GarageAutofillFlowOwner,
    presenter: VinAutofillPresenter,
    prompt: MutableState<*>,
    vin: MutableState<*>,
    status: MutableState<*>,
    conflicts: MutableState<*>,
) {
    if (!flow.isCurrent()) {
        owner.cancel()
        return
    }
    (status as MutableState<String?>).value = null
    (conflicts as MutableState<List<VehicleProfileMerger.Conflict>>).value = emptyList()
    presenter.onVinChanged(vin.value as String)
    (prompt as MutableState<GarageAutofillFlow?>).value = flow
}

/**
 * The preview's confirm: the shown patch goes into the flow's slot with the chosen resolutions; a
 * refused apply says why (retry, or PLUS). The flow ends either way and the slots are read again.
 * The garage's context is not needed here.
 */
internal fun applyGarageAutofillResult(
    flow: GarageAutofillFlow,
    patch: VehicleProfilePatch,
    scope: CoroutineScope,
    host: GarageAutofillApplyHost,
    policy: GarageCommercialPolicy,
    context: Context,
    owner: GarageAutofillFlowOwner,
    presenter: VinAutofillPresenter,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    viewState: State<*>,
    prompt: MutableState<*>,
    conflicts: MutableState<*>,
    status: MutableState<*>,
    generation: MutableState<*>,
    slot: Int,
    resolutions: Map<*, *>,
) {
    // A preview replaced since this callback was made, or one for another slot, applies nothing.
    if (slot != flow.index || (viewState.value as VinAutofillViewState).patch != patch) return
    scope.launch {
        val result = if (policy.check(flow.admission) == null) host.apply(flow, patch, resolutions as Map<String, Boolean>) else null
        (actionMessage as MutableState<String>).value = ""
        if (result !is CommercialActionResult.Completed) garageNotApplied(gatekeeper, retryMessage, plusMessage, actionMessage)
        (status as MutableState<String?>).value = null
        owner.cancel()
        dismissPrompt(prompt)
        (conflicts as MutableState<List<VehicleProfileMerger.Conflict>>).value = emptyList()
        presenter.discard()
        val slots = generation as MutableState<Int>
        slots.value = slots.value + 1
    }
}

/** Closes the VIN prompt. */
internal fun dismissPrompt(prompt: MutableState<*>) {
    (prompt as MutableState<GarageAutofillFlow?>).value = null
}

/** The prompt's status line: what the last read or check said. */
internal fun renderPrompt(status: MutableState<*>, composer: Composer, changed: Int) {
    val line: @Composable () -> Unit = {
        (status.value as String?)?.let { Text(it, color = ZenvoLorTheme.colors.textMuted, style = ZenvoLorTheme.typography.small) }
    }
    (line as (Composer, Int) -> Unit)(composer, changed)
}

/** READ VIN: the VIN the connected vehicle reports goes into the prompt; none read says so. */
internal fun startVinScan(
    context: Context,
    scope: CoroutineScope,
    vin: MutableState<*>,
    presenter: VinAutofillPresenter,
    status: MutableState<*>,
) {
    scope.launch {
        val read = runCatching { ConnectionRepositoryHolder.repository.requestManualVinResolution() }.getOrNull()
        if (read == null) {
            (status as MutableState<String?>).value = StringCatalog.get(StringKey.MODULES_VIN_NOT_DETECTED, loadUiPreferences(context).language)
            return@launch
        }
        (vin as MutableState<String>).value = read
        (status as MutableState<String?>).value = null
        presenter.onVinChanged(read)
    }
}

/** Attempt Autofill: a well-formed VIN is handed to the decode; the presenter stays Idle otherwise. */
internal fun submitVin(presenter: VinAutofillPresenter, vin: State<*>, submitted: MutableState<*>) {
    val normalized = (vin.value as String).trim().uppercase()
    presenter.onVinChanged(normalized)
    (submitted as MutableState<String?>).value = normalized.takeIf { VinParser.isValid(it) }
}

/** Cancel: a lookup still running is dropped and the presenter returns to Ready. */
internal fun cancelVinAutofill(presenter: VinAutofillPresenter) {
    presenter.discard()
}

/**
 * Once a decode has ended, says what it reported about the VIN (an invalid check digit, an unknown
 * maker...): the lookup's error text, or the decoder's warnings behind a decoded patch.
 */
internal fun showVinStatus(box: BoxScope, state: State<*>, context: Context) {
    val shown = state.value as VinAutofillViewState
    val said = shown.errorText ?: shown.patch?.takeIf { it.rawErrorCode != null && it.rawErrorCode != "0" }?.rawErrorText
    if (said.isNullOrBlank()) return
    Toast.makeText(context, said, Toast.LENGTH_LONG).show()
}

/**
 * VIN field change: the prompt's text follows the field (the prompt's scope is not needed for it);
 * the presenter judges the VIN when it is submitted.
 */
internal fun onVinChanged(vin: State<*>, scope: CoroutineScope, text: String) {
    (vin as MutableState<String>).value = text
}

/**
 * The garage's VIN autofill state: the prompt's flow (its slot is the preview's slot), the VIN text,
 * the status line, the VIN handed to the decode, and the flow owner.
 */
internal class GarageVinAutofill(val autofill: CarSettingsVinAutofill) {
    val owner = GarageAutofillFlowOwner()
    val prompt = mutableStateOf<GarageAutofillFlow?>(null)
    val status = mutableStateOf<String?>(null)
    val submitted = mutableStateOf<String?>(null)
    val slotIndex: Int? get() = prompt.value?.index
}

@Composable
internal fun rememberGarageVinAutofill(): GarageVinAutofill {
    val autofill = rememberCarSettingsVinAutofill(remember { mutableStateOf("") })
    val garage = remember(autofill) { GarageVinAutofill(autofill) }
    // A submitted VIN decodes through the car settings' attempt (which asks the lookup consent first).
    LaunchedEffect(garage.submitted.value) {
        if (garage.submitted.value != null) {
            garage.autofill.attempt()
            garage.submitted.value = null
        }
    }
    return garage
}

/** The VIN prompt of a slot's autofill, shown while no preview is. */
@Composable
internal fun BoxScope.GarageVinPrompt(garage: GarageVinAutofill) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val autofill = garage.autofill
    val shown = autofill.viewState.value
    LaunchedEffect(shown.uiState) {
        if (shown.uiState in VinAutofillResultStates) ShowVinStatus.create(this@GarageVinPrompt, autofill.viewState, context)()
    }
    CarSettingsVinConsent(autofill, context)
    if (garage.prompt.value == null || shown.uiState in VinAutofillResultStates) return
    val colors = ZenvoLorTheme.colors
    AlertDialog(
        onDismissRequest = DismissVinPrompt.create(garage.prompt)::invoke,
        modifier = Modifier.testTag(GarageVinPromptTag),
        title = { Text(tr(StringKey.MODULES_VIN_LABEL)) },
        text = {
            Column {
                OutlinedTextField(
                    value = autofill.vin.value,
                    onValueChange = ChangeVinText.create(autofill.vin, scope)::invoke,
                    singleLine = true,
                )
                if (shown.uiState == VinAutofillUiState.Loading) Text(tr(StringKey.VIN_AUTOFILL_LOADING), color = colors.textMuted)
                (RenderVinPromptStatus.create(garage.status) as @Composable () -> Unit)()
            }
        },
        confirmButton = {
            TextButton(onClick = SubmitVin.create(autofill.presenter, autofill.vin, garage.submitted)::invoke) {
                Text(tr(StringKey.VIN_AUTOFILL_BUTTON), color = colors.textPrimary)
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = ReadVehicleVin.create(context, scope, autofill.vin, autofill.presenter, garage.status)::invoke) {
                    Text(tr(StringKey.SERVICE_READ_VIN), color = colors.textMuted)
                }
                TextButton(onClick = {
                    CancelVinAutofill.create(autofill.presenter)()
                    DismissVinPrompt.create(garage.prompt)()
                }) {
                    Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted)
                }
            }
        },
    )
}

private val VinAutofillResultStates = setOf(
    VinAutofillUiState.Success, VinAutofillUiState.PartialSuccess, VinAutofillUiState.Failed, VinAutofillUiState.Offline,
)
