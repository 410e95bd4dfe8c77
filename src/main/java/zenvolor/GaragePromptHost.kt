/*
 * Runs the dialog that offers to save the connected vehicle to the garage. rememberGaragePrompt
 * builds one coordinator and feeds it each change of the connection's session and resolved
 * identity. GaragePromptHost collects the coordinator's prompt and draws one AlertDialog. Its
 * buttons, title and body depend on whether the prompt is an Offer, a ChooseSlot or a
 * ConfirmOverwrite. Each tap builds a forwarder and invokes it at once. The functions at the end
 * of the file hand the prompt back to the coordinator. The saving ones do this inside a coroutine
 * launched on the dialog's scope.
 */
package zenvolor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionStateRepository
import zenvolor.db.AppDatabase
import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt
import zenvolor.garage.ConnectedVehicleGarageSaveHost
import zenvolor.garage.GarageRepository
import zenvolor.ui.garage.GarageRow
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * The connected vehicle's save-to-garage prompt: the coordinator over the app's GarageRepository
 * follows the live connection (its session and the resolved vehicle identity), so a connected VIN
 * that no slot holds is offered for saving. The save host keeps the prompt behind SAVABLE_PROFILES.
 */
@Composable
internal fun rememberGaragePrompt(): ConnectedVehicleGarageConnectionCoordinator {
    val context = LocalContext.current
    // remember has no key, so the gatekeeper is read, and the repository and coordinator are
    // built, only when this call first enters composition.
    val coordinator = remember {
        val gatekeeper = AccountRuntimeHolder.gatekeeperOrFree()
        // The application context is passed, so the repository does not hold the Activity.
        val store = GarageRepository(AppDatabase.getDb().garageSlotDao(), context.applicationContext, gatekeeper = gatekeeper)
        ConnectedVehicleGarageConnectionCoordinator(ConnectedVehicleGarageSaveHost(store, gatekeeper))
    }
    // Keyed on the coordinator, so the collection starts once and is cancelled when this call
    // leaves composition.
    LaunchedEffect(coordinator) {
        // combine emits only after both flows have produced a value, then again whenever either
        // changes. Each emission is reduced to the session id, whether the phase is Live, and the
        // identity. For example, a session going from another phase to Live with the same identity
        // delivers a new call with isLive true.
        combine(ConnectionRepositoryHolder.repository.sessionState, ConnectionRepositoryHolder.vehicleContext.identity) { session, identity ->
            Triple(session.connectionSessionId, session.phase == ConnectionStateRepository.SessionPhase.Live, identity)
        }.collect { (sessionId, isLive, identity) -> coordinator.observeConnection(sessionId, isLive, identity) }
    }
    return coordinator
}

/** The prompt's dialogs: the offer, the slot choice and the overwrite confirmation, each through its forwarder. */
@Composable
internal fun GaragePromptHost(coordinator: ConnectedVehicleGarageConnectionCoordinator) {
    // A null prompt means nothing is shown, so the composable returns before drawing any dialog.
    val prompt = coordinator.prompt.collectAsState().value ?: return
    val scope = rememberCoroutineScope()
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val vehicle = prompt.vehicle
    // Absent parts are skipped, so year 2019, no make and model "Civic" give "2019 Civic". When
    // all three are missing the result is empty.
    val vehicleLine = listOfNotNull(vehicle.year?.toString(), vehicle.make, vehicle.model).joinToString(" ")
    // An Offer is declined, while a slot choice or an overwrite confirmation is cancelled. The
    // same choice serves both the dismiss request (outside tap or back) and the CANCEL button.
    val cancel = if (prompt is ConnectedVehicleGaragePrompt.Offer) {
        DeclineGaragePrompt.create(coordinator, prompt)
    } else {
        CancelGaragePrompt.create(coordinator, prompt)
    }
    // The dialog has no confirm button for ChooseSlot, because tapping a row makes the choice.
    AlertDialog(
        onDismissRequest = { cancel() },
        confirmButton = {
            when (prompt) {
                is ConnectedVehicleGaragePrompt.Offer ->
                    TextButton(onClick = { SaveToGarage.create(scope, coordinator, prompt)() }) {
                        // SAVE on the offer goes through SaveToGarage, which is created with the
                        // dialog's coroutine scope.
                        Text(tr(StringKey.COMMON_SAVE_CAPS), color = colors.textPrimary, style = typography.label)
                    }
                is ConnectedVehicleGaragePrompt.ConfirmOverwrite ->
                    TextButton(onClick = { ConfirmGarageOverwrite.create(scope, coordinator, prompt)() }) {
                        // OVERWRITE goes through ConfirmGarageOverwrite for the slot named in the
                        // title.
                        Text(tr(StringKey.GARAGE_OVERWRITE), color = colors.textPrimary, style = typography.label)
                    }
                // Tapping a slot row is the choice.
                is ConnectedVehicleGaragePrompt.ChooseSlot -> Unit
            }
        },
        dismissButton = {
            TextButton(onClick = { cancel() }) {
                Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
            }
        },
        title = {
            Text(
                when (prompt) {
                    is ConnectedVehicleGaragePrompt.Offer -> tr(StringKey.GARAGE_SAVE_PROFILE_TITLE)
                    is ConnectedVehicleGaragePrompt.ChooseSlot -> tr(StringKey.DASHBOARD_GARAGE)
                    is ConnectedVehicleGaragePrompt.ConfirmOverwrite -> prompt.slot.name
                },
                color = colors.textPrimary,
                style = typography.h2,
            )
        },
        text = {
            if (prompt is ConnectedVehicleGaragePrompt.ChooseSlot) {
                // The forwarder is built each time the body composes and is invoked with the
                // tapped row's slot index.
                val select = SelectGarageSlot.create(scope, coordinator, prompt)
                LazyColumn {
                    // One clickable row per slot carried by the prompt.
                    items(prompt.slots) { slot ->
                        GarageRow(label = slot.name, nameColor = colors.textPrimary, modifier = Modifier.clickable { select(slot.slotIndex) })
                    }
                }
            } else {
                // trim drops the leading line break when vehicleLine is empty, so only the VIN is
                // shown.
                Text("$vehicleLine\n${vehicle.vin}".trim(), color = colors.textMuted, style = typography.body)
            }
        },
        containerColor = colors.elevated,
    )
}

// Members the forwarders (CancelGaragePrompt, SaveToGarage, SelectGarageSlot, ConfirmGarageOverwrite, DeclineGaragePrompt) call.

/** Closes the slot choice or the overwrite confirmation it was shown for. */
internal fun cancelGaragePrompt(coordinator: ConnectedVehicleGarageConnectionCoordinator, prompt: ConnectedVehicleGaragePrompt) =
    coordinator.cancel(prompt)

/** The offer's SAVE: lists the slots to save into. */
internal fun offerGarageSlots(scope: CoroutineScope, coordinator: ConnectedVehicleGarageConnectionCoordinator, prompt: ConnectedVehicleGaragePrompt) =
    scope.launch { requestGarageSave(coordinator, prompt) }

/** A slot picked in the slot choice. */
internal fun pickGarageSlot(scope: CoroutineScope, coordinator: ConnectedVehicleGarageConnectionCoordinator, prompt: ConnectedVehicleGaragePrompt, slot: Int) =
    scope.launch { selectGarageSlot(coordinator, slot, prompt) }

/** The overwrite confirmation's OVERWRITE. */
internal fun overwriteGarageSlot(scope: CoroutineScope, coordinator: ConnectedVehicleGarageConnectionCoordinator, prompt: ConnectedVehicleGaragePrompt) =
    scope.launch { confirmGarageOverwrite(coordinator, prompt) }

/** The offer declined. */
internal fun declineGaragePrompt(coordinator: ConnectedVehicleGarageConnectionCoordinator, prompt: ConnectedVehicleGaragePrompt) =
    coordinator.decline(prompt)
