package zenvolor.ui.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.vin.VehicleProfileMerger
import zenvolor.ui.entitlement.paidTierLabel
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.VinAutofillPreviewDialog
import zenvolor.ui.vin.VinAutofillUiState
import zenvolor.ui.vin.VinAutofillViewState
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so decoding does not fail on a snapshot that carries fields this class
 * does not declare.
 */
private val garageSnapshotJson = Json { ignoreUnknownKeys = true }

/**
 * Adds the suffix after a space only for paid users. For example, "Rename" with suffix "+" becomes
 * "Rename +" when paid and stays "Rename" otherwise.
 */
fun garageActionLabel(label: String, plusSuffix: String, isPaid: Boolean): String =
    if (isPaid) "$label $plusSuffix" else label

// Slot 1 is always available; other slots need Plus unless they already hold a profile.
fun garageSlotPresentation(index: Int, occupied: Boolean, plusAllowed: Boolean): GarageSlotPresentation =
    GarageSlotPresentation(plusAllowed || index == 1 || occupied, plusAllowed || index == 1)

@Composable
fun GarageScreen(
    slots: List<GarageSlotData>,
    activeSlotIndex: Int,
    isPlusUser: Boolean,
    isDirty: Boolean,
    onActivate: (slotIndex: Int) -> Unit,
    onRename: (slotIndex: Int, name: String) -> Unit,
    onDuplicate: (fromIndex: Int, toIndex: Int) -> Unit,
    onSaveCurrentConfig: (slotIndex: Int) -> Unit,
    onSaveAndActivate: (targetIndex: Int, saveFirstIndex: Int) -> Unit,
    onDelete: (slotIndex: Int) -> Unit,
    onUpgradeClick: () -> Unit,
    onBack: () -> Unit,
    autofillSlotIndex: Int? = null,
    autofillState: VinAutofillViewState? = null,
    autofillConflicts: List<VehicleProfileMerger.Conflict> = emptyList(),
    onAttemptAutofill: (slotIndex: Int) -> Unit,
    onAutofillConfirm: (slotIndex: Int, fieldSelection: Map<String, Boolean>) -> Unit,
    onAutofillDiscard: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Each of these holds the slot a sheet or dialog is open for, and null means it is closed. The
    // action sheet clears its own index when it hands off to the next one.
    var actionSlotIndex by remember { mutableStateOf<Int?>(null) }
    var renameSlotIndex by remember { mutableStateOf<Int?>(null) }
    var duplicateSlotIndex by remember { mutableStateOf<Int?>(null) }
    var deleteSlotIndex by remember { mutableStateOf<Int?>(null) }
    var saveSlotIndex by remember { mutableStateOf<Int?>(null) }
    // Keyed by field name. The map outlives any single preview, so every exit from the autofill
    // dialog must clear it.
    val autofillFieldSelection = remember { mutableStateMapOf<String, Boolean>() }
    val slotPrefix = tr(StringKey.GARAGE_SLOT_PREFIX)

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.md, vertical = spacing.sm)
                    .heightIn(min = 48.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The 48dp minimum keeps the back text usable as a touch target even when the label is
            // short.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .clickable { onBack() }
                        .padding(horizontal = spacing.sm),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(tr(StringKey.GARAGE_BACK), color = colors.textMuted, style = typography.body)
            }
            Text(
                tr(StringKey.DASHBOARD_GARAGE),
                modifier = Modifier.align(Alignment.Center),
                color = colors.textPrimary,
                style = typography.h2
            )
            Text(
                if (isPlusUser) {
                    paidTierLabel(tr(StringKey.GARAGE_SLOT_COUNT_PLUS), tr(StringKey.GARAGE_BADGE_PLUS))
                } else {
                    tr(StringKey.GARAGE_SLOT_COUNT_FREE)
                },
                modifier = Modifier.align(Alignment.CenterEnd),
                color = colors.textDisabled,
                style = typography.small,
            )
        }
        HorizontalDivider(thickness = 1.dp, color = colors.divider)

        LazyColumn {
            item {
                Spacer(modifier = Modifier.height(spacing.sm))
            }

            // Indices 0 through 5 are offered. For a free user, index 0 is shown only when
            // occupied. Only indices above 1 count as locked.
            items(6) { index ->
                val presentation = garageSlotPresentation(
                    index = index,
                    occupied = slots.any { it.slotIndex == index },
                    plusAllowed = isPlusUser,
                )
                // Click priority is: a locked slot sends the user to upgrade; unsaved changes open
                // the action sheet; an occupied slot activates; an empty slot opens the save
                // dialog.
                if (presentation.canBrowse) GarageSlotCard(
                    slotIndex = index,
                    name = slotName(slots, slotPrefix, index),
                    metadata = slotMeta(slots, index), isOccupied = slots.any { it.slotIndex == index },
                    isActive = activeSlotIndex == index,
                    isLocked = !isPlusUser && index > 1,
                    isDirty = isDirty, onClick = {
                        if (!isPlusUser && index > 1) onUpgradeClick() else if (isDirty) {
                            actionSlotIndex = index
                        } else if (slots.any { it.slotIndex == index }) {
                            onActivate(index)
                        } else {
                            saveSlotIndex = index
                        }
                    })
            }
        }
    }

    // A delegated state var cannot be smart-cast. The local copy is also what the button lambdas
    // capture, so they act on the slot the dialog opened for.
    val targetForSave = saveSlotIndex
    if (targetForSave != null) {
        val isEmptySlot = slots.none { it.slotIndex == targetForSave }
        val title =
            if (isEmptySlot) tr(StringKey.GARAGE_SAVE_PROFILE_TITLE) else tr(StringKey.GARAGE_UNSAVED_CHANGES_TITLE)
        val message =
            if (isEmptySlot) {
                "${tr(StringKey.GARAGE_SAVE_BEFORE_SWITCH_EMPTY_PREFIX)} ${slotName(slots, slotPrefix, activeSlotIndex)} ${tr(StringKey.GARAGE_SAVE_BEFORE_SWITCH_EMPTY_SUFFIX)}"
            } else {
                "${tr(StringKey.GARAGE_SAVE_CHANGES_PREFIX)} ${slotName(slots, slotPrefix, activeSlotIndex)} ${tr(StringKey.GARAGE_SAVE_CHANGES_SUFFIX)}"
            }
        // Confirm saves the active slot and then activates the target, but only for Plus users or
        // while slot 1 is active. Otherwise it activates an occupied target and does nothing for
        // an empty one, which is why its label switches to Continue.
        AlertDialog(
            onDismissRequest = { saveSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    saveSlotIndex = null
                    if (isPlusUser || activeSlotIndex == 1) {
                        onSaveAndActivate(targetForSave, activeSlotIndex)
                    } else if (slots.any { it.slotIndex == targetForSave }) {
                        onActivate(targetForSave)
                    }
                }) {
                    Text(
                        tr(
                            if (!isPlusUser && activeSlotIndex != 1) StringKey.GARAGE_CONTINUE_BUTTON
                            else StringKey.COMMON_SAVE_CAPS
                        ),
                        color = colors.textPrimary,
                        style = typography.label
                    )
                }
            },
            dismissButton = {
                Row {
                    // Activates the target without saving. This applies to both empty and occupied
                    // targets.
                    TextButton(onClick = {
                        saveSlotIndex = null
                        onActivate(targetForSave)
                    }) {
                        Text(
                            if (isEmptySlot) tr(StringKey.GARAGE_CONTINUE_BUTTON) else tr(StringKey.GARAGE_DISCARD_BUTTON),
                            color = colors.textMuted,
                            style = typography.label
                        )
                    }
                    TextButton(onClick = { saveSlotIndex = null }) {
                        Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
                    }
                }
            },
            title = { Text(title, color = colors.textPrimary, style = typography.h2) },
            text = { Text(message, color = colors.textMuted, style = typography.body) },
            containerColor = colors.elevated,
        )
    }

    // For a free user, canSave is true only for slot 1, whether or not the target is occupied.
    val actionTarget = actionSlotIndex
    if (actionTarget != null) {
        val presentation = garageSlotPresentation(
            index = actionTarget,
            occupied = slots.any { it.slotIndex == actionTarget },
            plusAllowed = isPlusUser,
        )
        GarageActionSheet(
            slotTitle = slotName(slots, slotPrefix, actionTarget),
            slotMetadata = slotMeta(slots, actionTarget),
            isPlusUser = isPlusUser,
            canSave = presentation.canSave,
            hasVinCandidate = slotHasVin(slots, actionTarget),
            onDismiss = { actionSlotIndex = null },
            onRename = {
                renameSlotIndex = actionTarget
                actionSlotIndex = null
            },
            onDuplicate = {
                duplicateSlotIndex = actionTarget
                actionSlotIndex = null
            },
            onSaveCurrentConfig = {
                onSaveCurrentConfig(actionTarget)
                actionSlotIndex = null
            },
            onDelete = {
                deleteSlotIndex = actionTarget
                actionSlotIndex = null
            },
            onAttemptAutofill = {
                actionSlotIndex = null
                onAttemptAutofill(actionTarget)
            }
        )
    }

    val targetForRename = renameSlotIndex
    if (targetForRename != null) {
        // This remember lives only while the dialog is in composition. Each opening therefore
        // starts from the slot's current name, not from earlier edits.
        var renameText by remember { mutableStateOf(slotName(slots, slotPrefix, targetForRename)) }
        AlertDialog(
            onDismissRequest = { renameSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    onRename(targetForRename, renameText)
                    renameSlotIndex = null
                }) {
                    Text(tr(StringKey.COMMON_SAVE_CAPS), color = colors.textPrimary, style = typography.label)
                }
            },
            dismissButton = {
                TextButton(onClick = { renameSlotIndex = null }) {
                    Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
                }
            },
            title = { Text(tr(StringKey.GARAGE_RENAME_TITLE), color = colors.textPrimary, style = typography.h2) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
            containerColor = colors.elevated,
        )
    }

    val targetForDelete = deleteSlotIndex
    if (targetForDelete != null) {
        AlertDialog(
            onDismissRequest = { deleteSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(targetForDelete)
                    deleteSlotIndex = null
                }) {
                    Text(tr(StringKey.GARAGE_DELETE_BUTTON), color = colors.graphError, style = typography.label)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteSlotIndex = null }) {
                    Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
                }
            },
            title = { Text(tr(StringKey.GARAGE_DELETE_SLOT_TITLE), color = colors.textPrimary, style = typography.h2) },
            text = {
                Text(
                    "${tr(StringKey.GARAGE_RESET_SLOT_PREFIX)} $targetForDelete ${tr(StringKey.GARAGE_RESET_SLOT_SUFFIX)}",
                    color = colors.textMuted,
                    style = typography.body
                )
            },
            containerColor = colors.elevated,
        )
    }

    val targetForDuplicate = duplicateSlotIndex
    if (targetForDuplicate != null) {
        DuplicateTargetSheet(
            sourceSlotIndex = targetForDuplicate,
            slots = slots,
            isPlusUser = isPlusUser,
            onDuplicate = { toIndex ->
                onDuplicate(targetForDuplicate, toIndex)
                duplicateSlotIndex = null
            },
            onDismiss = { duplicateSlotIndex = null }
        )
    }

    val autofillTarget = autofillSlotIndex
    // The preview appears only once the lookup has reached Success, PartialSuccess, Failed or
    // Offline. Any other state shows no dialog.
    if (autofillTarget != null && autofillState != null &&
        autofillState.uiState.let { state ->
            state == VinAutofillUiState.Success || state == VinAutofillUiState.PartialSuccess ||
                    state == VinAutofillUiState.Failed || state == VinAutofillUiState.Offline
        }
    ) {
        VinAutofillPreviewDialog(
            autofillState,
            autofillConflicts,
            autofillFieldSelection,
            { field, selected -> autofillFieldSelection[field] = selected },
            {
                // Copy the map before clearing it, so the callback receives the selection and not
                // the emptied state map.
                onAutofillConfirm(autofillTarget, autofillFieldSelection.toMap())
                autofillFieldSelection.clear()
            },
            {
                // Both the discard and dismiss paths clear the selection, so the next preview
                // starts with no fields chosen.
                autofillFieldSelection.clear()
                onAutofillDiscard()
            },
            {
                autofillFieldSelection.clear()
                onAutofillDiscard()
            },
        )
    }
}
