/*
 * Renders a garage of numbered vehicle-profile slots with a header and a lazy list of slot cards,
 * plus the dialogs that act on one slot at a time. A card click either calls a caller callback
 * directly or stores the slot number in one of several remembered nullable Int states. Whichever
 * state is non-null then shows its dialog after the main Column, and confirming calls the caller
 * and resets that state to null. Slot summaries and the VIN check decode each slot's snapshot JSON
 * with a lenient shared decoder, and any decode failure falls back to a dash or false. Further
 * private helpers take MutableState holders, run a callback and then clear the holder, so the
 * callback always sees the values from before the reset.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTypography
import kotlinx.serialization.decodeFromString
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Shared decoder for slot snapshot JSON; ignoreUnknownKeys lets snapshots carrying extra fields
 * still decode into SimpleGarageSnapshot instead of throwing.
 */
private val garageSnapshotJson = Json { ignoreUnknownKeys = true }

/**
 * Appends the suffix after a single space only for paid rows, so label "Copy" with suffix "X"
 * gives "Copy X" when isPaid and plain "Copy" otherwise.
 */
fun garageActionLabel(label: String, plusSuffix: String, isPaid: Boolean): String =
    if (isPaid) "$label $plusSuffix" else label

// Slot 1 is always available; other slots need Plus unless they already hold a profile.
fun garageSlotPresentation(index: Int, occupied: Boolean, plusAllowed: Boolean): GarageSlotPresentation =
    GarageSlotPresentation(plusAllowed || index == 1 || occupied, plusAllowed || index == 1)

/**
 * Stateless about slot data: every change goes out through the callbacks, and only which dialog is
 * open is kept here. A card click follows a fixed order. A free user on a slot above 1 goes to the
 * upgrade callback. Otherwise unsaved changes (isDirty) open the action sheet, an occupied slot is
 * activated directly, and an empty slot opens the save prompt. The autofill preview appears only
 * when the caller supplies a slot index and a view state in one of four result states, and the
 * field choices made in it are held here until confirmed or discarded.
 */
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
    // Each of these five holds the slot number its dialog is open for, and null means closed.
    // Clearing one on every exit path is what hides the matching dialog on the next recomposition.
    var actionSlotIndex by remember { mutableStateOf<Int?>(null) }
    var renameSlotIndex by remember { mutableStateOf<Int?>(null) }
    var duplicateSlotIndex by remember { mutableStateOf<Int?>(null) }
    var deleteSlotIndex by remember { mutableStateOf<Int?>(null) }
    var saveSlotIndex by remember { mutableStateOf<Int?>(null) }
    // Survives recompositions so toggles in the autofill preview persist while it is open; every
    // exit from that dialog clears it so the next preview starts empty.
    val autofillFieldSelection = remember { mutableStateMapOf<String, Boolean>() }
    // Read once per composition and reused for every fallback name, such as "<prefix> 4" for an
    // unnamed slot 4.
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
            // The 48dp minimum keeps the back text an adequately sized touch target even though
            // the label itself may be short.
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
            // Centred in the header Box, independent of the back control and tier label at either
            // edge.
            Text(
                tr(StringKey.DASHBOARD_GARAGE),
                modifier = Modifier.align(Alignment.Center),
                color = colors.textPrimary,
                style = typography.h2
            )
            // Shows the Plus slot count with its badge for paid users, or the free slot count
            // otherwise; disabled colour keeps it secondary to the title.
            Text(
                if (isPlusUser) {
                    // paidTierLabel receives the count text and the badge text as separate
                    // arguments and combines them.
                    paidTierLabel(tr(StringKey.GARAGE_SLOT_COUNT_PLUS), tr(StringKey.GARAGE_BADGE_PLUS))
                } else {
                    tr(StringKey.GARAGE_SLOT_COUNT_FREE)
                },
                modifier = Modifier.align(Alignment.CenterEnd),
                color = colors.textDisabled,
                style = typography.small,
            )
        }
        // One-pixel-density rule separating the fixed header from the scrolling slot list.
        HorizontalDivider(thickness = 1.dp, color = colors.divider)

        LazyColumn {
            // Top gap inside the list so the first card does not touch the divider.
            item {
                Spacer(modifier = Modifier.height(spacing.sm))
            }

            // Indices 1 through 10 are offered. For a free user, indices above 1 are shown only
            // when occupied. Only indices above 1 count as locked.
            items((1..10).toList()) { index ->
                val presentation = garageSlotPresentation(
                    index = index,
                    occupied = slots.any { it.slotIndex == index },
                    plusAllowed = isPlusUser,
                )
                // Cards render only when the presentation allows activation. Example: a free user
                // with slot 3 occupied still sees slot 3, marked locked, and tapping it calls
                // onUpgradeClick rather than activating.
                if (presentation.canActivate) GarageSlotCard(
                    slotIndex = index,
                    name = slotName(slots, slotPrefix, index),
                    metadata = slotMeta(slots, index), isOccupied = slots.any { it.slotIndex == index },
                    isActive = activeSlotIndex == index,
                    isLocked = !isPlusUser && index > 1,
                    isDirty = isDirty, onClick = {
                        if (!isPlusUser && index > 1) onUpgradeClick() else if (isDirty) {
                            // With unsaved edits the action sheet opens, taking precedence over
                            // activating or saving the tapped slot.
                            actionSlotIndex = index
                        } else if (slots.any { it.slotIndex == index }) {
                            // Clean state and an occupied slot: switch immediately, with no
                            // dialog.
                            onActivate(index)
                        } else {
                            // Clean state and an empty slot: open the save prompt so the current
                            // config can be stored there first.
                            saveSlotIndex = index
                        }
                    })
            }
        }
    }

    // Copied to a local val so the dialog lambdas capture a non-null slot number even after the
    // state is reset to null.
    val targetForSave = saveSlotIndex
    if (targetForSave != null) {
        // Decides the title, the message wording and whether the middle button reads continue or
        // discard.
        val isEmptySlot = slots.none { it.slotIndex == targetForSave }
        val title =
            if (isEmptySlot) tr(StringKey.GARAGE_SAVE_PROFILE_TITLE) else tr(StringKey.GARAGE_UNSAVED_CHANGES_TITLE)
        // Both messages name the currently active slot, not the target, because that is the
        // profile whose config would be saved.
        val message =
            if (isEmptySlot) {
                "${tr(StringKey.GARAGE_SAVE_BEFORE_SWITCH_EMPTY_PREFIX)} ${slotName(slots, slotPrefix, activeSlotIndex)} ${tr(StringKey.GARAGE_SAVE_BEFORE_SWITCH_EMPTY_SUFFIX)}"
            } else {
                "${tr(StringKey.GARAGE_SAVE_CHANGES_PREFIX)} ${slotName(slots, slotPrefix, activeSlotIndex)} ${tr(StringKey.GARAGE_SAVE_CHANGES_SUFFIX)}"
            }
        // Every button first sets saveSlotIndex to null so the dialog closes whatever the callback
        // does.
        AlertDialog(
            onDismissRequest = { saveSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    saveSlotIndex = null
                    if (isPlusUser || activeSlotIndex == 1) {
                        // Plus users, or anyone whose active slot is 1, save the active slot's
                        // config and then switch; the callback receives the target first and the
                        // slot to save second.
                        onSaveAndActivate(targetForSave, activeSlotIndex)
                    } else if (slots.any { it.slotIndex == targetForSave }) {
                        // Free users away from slot 1 only switch, and only to an occupied slot;
                        // for an empty target this button just closes the dialog.
                        onActivate(targetForSave)
                    }
                }) {
                    // Label follows the same condition as the click handler, so free users away
                    // from slot 1 see continue instead of save.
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
                    // Switches to the target without saving, for empty and occupied targets alike.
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
                    // Only closes; no slot is saved or activated.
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

    // Local copy keeps the sheet's callbacks bound to the slot it was opened for.
    val actionTarget = actionSlotIndex
    if (actionTarget != null) {
        // Recomputed here only to pass canSave, which decides whether the save-current-config row
        // appears in the sheet.
        val presentation = garageSlotPresentation(
            index = actionTarget,
            occupied = slots.any { it.slotIndex == actionTarget },
            plusAllowed = isPlusUser,
        )
        // Rename, duplicate and delete hand the slot to their own dialog state and close the
        // sheet, so at most one of these dialogs opens from the sheet at a time. Saving the
        // current config calls the caller directly. Autofill closes the sheet before calling out.
        GarageActionSheet(
            slotName = slotName(slots, slotPrefix, actionTarget),
            slotMeta = slotMeta(slots, actionTarget),
            isPlusUser = isPlusUser,
            canSave = presentation.canSave,
            isAutofillAvailable = slotHasVin(slots, actionTarget),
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

    // Local copy so the confirm lambda renames the slot the dialog was opened for.
    val targetForRename = renameSlotIndex
    if (targetForRename != null) {
        // This remember lives inside the if block, so the text is dropped when the dialog closes
        // and the next opening starts again from the slot's current or fallback name.
        var renameText by remember { mutableStateOf(slotName(slots, slotPrefix, targetForRename)) }
        // Confirm passes the field text exactly as typed to onRename, with no trimming or
        // emptiness check at this level.
        AlertDialog(
            onDismissRequest = { renameSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    onRename(targetForRename, renameText)
                    renameSlotIndex = null
                }) {
                    // Callback runs before the state is cleared, while targetForRename is still
                    // the captured value.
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

    // Local copy so the delete callback targets the slot shown in the message.
    val targetForDelete = deleteSlotIndex
    if (targetForDelete != null) {
        AlertDialog(
            onDismissRequest = { deleteSlotIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(targetForDelete)
                    deleteSlotIndex = null
                }) {
                    // Error colour marks the destructive choice.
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

    // Local copy passed as the source slot for the duplicate chooser.
    val targetForDuplicate = duplicateSlotIndex
    if (targetForDuplicate != null) {
        // onSelect reports the source captured here together with the chosen target and then
        // closes; dismissing only closes.
        DuplicateTargetSheet(
            fromIndex = targetForDuplicate,
            slots = slots,
            isPlusUser = isPlusUser,
            onSelect = { toIndex ->
                onDuplicate(targetForDuplicate, toIndex)
                duplicateSlotIndex = null
            },
            onDismiss = { duplicateSlotIndex = null }
        )
    }

    // The preview shows only for Success, PartialSuccess, Failed or Offline; any other uiState, or
    // a missing index or state, renders nothing here.
    val autofillTarget = autofillSlotIndex
    if (autofillTarget != null && autofillState != null &&
        autofillState.uiState.let { state ->
            state == VinAutofillUiState.Success || state == VinAutofillUiState.PartialSuccess ||
                    state == VinAutofillUiState.Failed || state == VinAutofillUiState.Offline
        }
    ) {
        // Arguments are positional: the view state, the merge conflicts, the live selection map, a
        // toggle that writes one field's choice into the map, then a confirm lambda and two
        // lambdas that both discard.
        VinAutofillPreviewDialog(
            autofillState,
            autofillConflicts,
            autofillFieldSelection,
            { field, selected -> autofillFieldSelection[field] = selected },
            {
                // toMap copies the selection first, so clearing the live map on the next line
                // cannot change what the callback received.
                onAutofillConfirm(autofillTarget, autofillFieldSelection.toMap())
                autofillFieldSelection.clear()
            },
            {
                // Selection is emptied before the discard callback so stale choices never carry
                // into a later preview.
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


/** Display name for a slot — user-set name or fallback "<prefix> N". */
internal fun slotName(slots: List<GarageSlotData>, prefix: String, n: Int): String =
    slots.find { it.slotIndex == n }?.name ?: "$prefix $n"

// ══════════════════════════════════════════════════════════════════════════════
// Helpers
// ══════════════════════════════════════════════════════════════════════════════

internal fun slotMeta(slots: List<GarageSlotData>, n: Int): String {
    // A slot number with no saved entry summarises as a dash.
    val slot = slots.find { it.slotIndex == n } ?: return "—"
    return try {
        // This return inside try exits the whole function, so a slot without snapshot JSON also
        // shows a dash.
        val json = slot.snapshotJson ?: return "—"
        // Only the vehicle part of the decoded snapshot is used for the summary.
        val v =
            garageSnapshotJson
                .decodeFromString<SimpleGarageSnapshot>(json)
                .vehicle
        // Joins the non-null parts with single spaces; year and model set with the rest null gives
        // "<year> <model>". If all five are null, or only blank strings remain, the result is
        // blank and the VIN is tried next.
        listOfNotNull(v.year, v.make, v.model, v.trim, v.engine).joinToString(" ").ifBlank {
            // Falls back to the trimmed VIN, then to a dash when the VIN is missing or blank.
            v.vin?.trim()?.takeIf { it.isNotBlank() } ?: "—"
        }
    } catch (_: Exception) {
        "—"
    }
}

/**
 * Decides whether the action sheet offers autofill: true only when the slot exists, has snapshot
 * JSON, decodes, and its VIN has a non-whitespace character.
 */
private fun slotHasVin(slots: List<GarageSlotData>, n: Int): Boolean {
    val slot = slots.find { it.slotIndex == n } ?: return false
    val json = slot.snapshotJson ?: return false
    return try {
        val vin =
            garageSnapshotJson
                .decodeFromString<SimpleGarageSnapshot>(json)
                .vehicle.vin
        // isNullOrBlank treats a VIN of only spaces the same as a missing one.
        !vin.isNullOrBlank()
    } catch (_: Exception) {
        // Undecodable snapshots report no VIN, which hides the autofill row.
        false
    }
}

// Rows for slots 1–10, followed by an upgrade prompt unless showAddAndDemo is set.
private fun LazyListScope.garageRows(
    showAddAndDemo: Boolean,
    freeSlots: Int,
    slots: List<GarageSlotData>,
    colors: ZenvoLorColors,
    scanAvailable: Boolean,
    onRowClick: (Int) -> Unit,
    spacing: ZenvoLorSpacing,
    slotKeyPrefix: String,
    vinEditSlot: MutableState<Int?>,
    vinInput: MutableState<String>,
    typography: ZenvoLorTypography,
    onPremiumUpsell: () -> Unit,
) {
    // One entry per slot 1 to 10, each delegated to garageItemContent with the shared state
    // holders and styling.
    items((1..10).toList()) { n ->
        garageItemContent(
            n = n,
            slots = slots,
            showAddAndDemo = showAddAndDemo,
            colors = colors,
            scanAvailable = scanAvailable,
            freeSlots = freeSlots,
            slotKeyPrefix = slotKeyPrefix,
            onRowClick = onRowClick,
            spacing = spacing,
            vinEditSlot = vinEditSlot,
            vinInput = vinInput,
            typography = typography,
        )
    }
    // The upgrade prompt row is appended after the ten slot entries only when showAddAndDemo is
    // false.
    if (!showAddAndDemo) {
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the remaining width, pushing the upgrade link to the row's end.
                Text(
                    tr(StringKey.GARAGE_MORE_SLOTS_WITH_PLUS),
                    color = colors.textMuted,
                    style = typography.small,
                    modifier = Modifier.weight(1f),
                )
                // Only this text is clickable, so the rest of the row does not trigger
                // onPremiumUpsell.
                Text(
                    tr(StringKey.GARAGE_UPGRADE) + " ›",
                    color = colors.info,
                    style = typography.small,
                    modifier = Modifier.clickable(onClick = onPremiumUpsell),
                )
            }
        }
    }
}

/**
 * Heading text in the theme's h2 style and primary colour.
 */
@Composable
private fun garageTitle(text: String, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    Text(text, style = typography.h2, color = colors.textPrimary)
}

/**
 * Body text in the theme's muted colour.
 */
@Composable
private fun garageBody(text: String, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    Text(text, style = typography.body, color = colors.textMuted)
}

/**
 * Routes a save request by tier: saving where garageSlotPresentation allows it, otherwise the
 * upgrade path receives the layoutType alone.
 */
private fun confirmSlotSave(
    index: Int,
    slots: List<GarageSlotData>,
    isPlusUser: Boolean,
    onSaveToSlot: (Int, Int) -> Unit,
    layoutType: Int,
    onShowUpgrade: (Int) -> Unit,
    pendingSaveSlot: MutableState<Int?>
) {
    // A missing entry counts as an empty slot when computing the presentation.
    val slot = slots.find { it.slotIndex == index }
    val p = garageSlotPresentation(index, slot != null, isPlusUser)
    if (p.canSave) onSaveToSlot(index, layoutType) else onShowUpgrade(layoutType)
    // Cleared on both branches, so the pending save closes whether the save or the upgrade path
    // ran.
    pendingSaveSlot.value = null
}

/**
 * Selects the slot, then closes the pending-save prompt.
 */
private fun selectSlotAndClose(onSelectSlot: (Int) -> Unit, index: Int, pendingSaveSlot: MutableState<Int?>) {
    onSelectSlot(index)
    pendingSaveSlot.value = null
}

/**
 * Runs the slot action before clearing the sheet holder, so the action sees the sheet still open.
 */
private fun runForSlotAndCloseSheet(onSlotAction: (Int) -> Unit, index: Int, actionSheetSlot: MutableState<Int?>) {
    onSlotAction(index)
    actionSheetSlot.value = null
}

/**
 * Reads the current text once; confirmRename passes this value unchanged.
 */
private fun renameTextValue(renameText: MutableState<String>): String = renameText.value

/**
 * Submits the edited name for the slot and then closes the rename dialog by nulling its holder.
 */
private fun confirmRename(
    onRenameSlot: (Int, String) -> Unit,
    index: Int,
    renameText: MutableState<String>,
    renamingSlot: MutableState<Int?>
) {
    onRenameSlot(index, renameTextValue(renameText))
    renamingSlot.value = null
}

/**
 * Deletes the slot, then clears the holder that keeps the delete dialog open.
 */
private fun confirmDelete(onDeleteSlot: (Int) -> Unit, index: Int, deletingSlot: MutableState<Int?>) {
    onDeleteSlot(index)
    deletingSlot.value = null
}

/**
 * The source is the slot being duplicated and targetIndex is the chosen destination; the holder
 * clears only after the callback returns.
 */
private fun confirmDuplicate(
    onDuplicateSlot: (Int, Int) -> Unit,
    index: Int,
    duplicatingSlot: MutableState<Int?>,
    targetIndex: Int
) {
    onDuplicateSlot(index, targetIndex)
    duplicatingSlot.value = null
}

// Hands a snapshot of the pending edits to the callback, then discards them.
private fun <K, V> commitEdits(onCommit: (Int?, Map<K, V>) -> Unit, slot: Int?, edits: SnapshotStateMap<K, V>) {
    // toMap produces a separate copy, so the clear that follows leaves the committed map intact.
    onCommit(slot, edits.toMap())
    edits.clear()
}

/**
 * Small bordered tag whose colours switch on active: OK colour on the surface colour when active,
 * disabled colour on the plain background otherwise.
 */
@Composable
internal fun GarageBadge(label: String, active: Boolean, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    val bg = if (active) colors.surface else colors.bg
    val text = if (active) colors.ok else colors.textDisabled
    // The active border is the OK colour at 30% alpha, a softer outline than the label text.
    val border = if (active) colors.ok.copy(alpha = 0.3f) else colors.divider
    // Background and border share the 2dp rounded shape so the fill does not show past the outline
    // corners; the padding applies inside both.
    Text(
        text = label,
        style = typography.label,
        color = text,
        modifier = Modifier
            .background(bg, RoundedCornerShape(2.dp))
            .border(BorderStroke(1.dp, border), RoundedCornerShape(2.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Shows a slot's actions as an alert dialog whose body holds the rows. The empty confirmButton
 * leaves no dialog buttons, so a row choice or an outside dismissal through onDismiss are the ways
 * out.
 */
@Composable
private fun GarageActionSheet(
    slotName: String,
    slotMeta: String,
    isPlusUser: Boolean,
    canSave: Boolean,
    isAutofillAvailable: Boolean,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onSaveCurrentConfig: () -> Unit,
    onAttemptAutofill: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
        title = {
            Column {
                // Name over summary, with the summary being slotMeta's output or a dash.
                Text(text = slotName, style = typography.h2, color = colors.textPrimary)
                Text(text = slotMeta, style = typography.small, color = colors.textMuted)
            }
        },
        text = {
            GarageActionSheetText(
                isPlusUser = isPlusUser,
                onRename = onRename,
                colors = colors,
                spacing = spacing,
                onDuplicate = onDuplicate,
                onSaveCurrentConfig = onSaveCurrentConfig,
                canSave = canSave,
                isAutofillAvailable = isAutofillAvailable,
                onAttemptAutofill = onAttemptAutofill,
                onDelete = onDelete,
                typography = typography
            )
        },
        confirmButton = {},
    )
}

/**
 * Builds the row list in a fixed order: rename, duplicate, optional save, optional autofill,
 * delete. A divider goes before each row except the first, so no divider leads or trails however
 * many optional rows are hidden.
 */
@Composable
private fun GarageActionSheetText(
    isPlusUser: Boolean,
    onRename: () -> Unit,
    colors: ZenvoLorColors,
    spacing: ZenvoLorSpacing,
    onDuplicate: () -> Unit,
    onSaveCurrentConfig: () -> Unit,
    canSave: Boolean,
    isAutofillAvailable: Boolean,
    onAttemptAutofill: () -> Unit,
    onDelete: () -> Unit,
    typography: ZenvoLorTypography
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = spacing.xs)) {
        SheetAction(
            label = "rename slot",
            tagline = null,
            textColor = colors.textPrimary,
            trailing = if (!isPlusUser) {
                {
                    Text(
                        "PLUS",
                        style = typography.label,
                        color = colors.info,
                        modifier = Modifier
                            .border(BorderStroke(1.dp, colors.info.copy(alpha = 0.6f)), RoundedCornerShape(2.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
            } else null,
            onClick = onRename
        )
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        SheetAction(
            label = "duplicate to next slot",
            tagline = null,
            textColor = colors.textPrimary,
            trailing = if (!isPlusUser) {
                {
                    Text(
                        "PLUS",
                        style = typography.label,
                        color = colors.info,
                        modifier = Modifier
                            .border(BorderStroke(1.dp, colors.info.copy(alpha = 0.6f)), RoundedCornerShape(2.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
            } else null,
            onClick = onDuplicate
        )
        // Shown only when the caller's presentation allows saving to this slot.
        if (canSave) {
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
            SheetAction(
                label = "save current config here",
                tagline = "overwrites this slot's config",
                textColor = colors.textPrimary,
                onClick = onSaveCurrentConfig
            )
        }
        // Shown only when the slot's snapshot decodes with a non-blank VIN.
        if (isAutofillAvailable) {
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
            SheetAction(
                label = "autofill from saved vehicle",
                tagline = "populates units, gauges, and auto-sleep",
                textColor = colors.textPrimary,
                onClick = onAttemptAutofill
            )
        }
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        // Always present and drawn in the error colour to mark it as destructive.
        SheetAction(
            label = "delete slot",
            tagline = "config values preserved serial-side",
            textColor = colors.graphError,
            onClick = onDelete
        )
    }
}

// Content of the garage action sheet: the rename row, the duplicate and save-config rows,
// the optional VIN row and the delete row.
@Composable
private fun GarageActionSheetContent(
    unlocked: Boolean,
    typography: ZenvoLorTypography,
    colors: ZenvoLorColors,
    spacing: ZenvoLorSpacing,
    saveConfigLocked: Boolean,
    showVin: Boolean,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onSaveConfig: () -> Unit,
    onVin: () -> Unit,
    onDelete: () -> Unit
) {
    // Looked up once and reused by every row label below.
    val plusSuffix = tr(StringKey.GARAGE_PLUS_SUFFIX)

    // The 1dp spacing between rows lets the background show through as thin separators between the
    // elevated rows.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Rename
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (unlocked) Modifier.clickable { onRename() } else Modifier)
                .background(colors.elevated)
                .padding(spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // lockedLabel places the suffix before the text and is applied whether or not the
                // row is unlocked.
                Text(
                    lockedLabel(tr(StringKey.GARAGE_RENAME_LABEL), plusSuffix),
                    color = if (unlocked) colors.textPrimary else colors.textDisabled,
                    style = typography.label
                )
                Text(tr(StringKey.GARAGE_RENAME_SUB), color = colors.textMuted, style = typography.small)
            }
            Text(
                text = "›",
                color = colors.textDisabled,
                style = typography.body
            )
        }

        // Duplicate and save-config; a paid action is only enabled while unlocked
        val baseActions = listOf(
            Triple(tr(StringKey.GARAGE_DUPLICATE_LABEL), tr(StringKey.GARAGE_DUPLICATE_SUB), onDuplicate) to true,
            Triple(tr(StringKey.GARAGE_SAVE_CONFIG_LABEL), tr(StringKey.GARAGE_SAVE_CONFIG_SUB), onSaveConfig) to !saveConfigLocked
        )
        // Each entry pairs a (title, subtitle, action) triple with a flag, destructured here into
        // the triple and isPaid.
        for ((label, isPaid) in baseActions) {
            val (title, sub, onClick) = label
            // Duplicate always has isPaid true, so it follows unlocked. Save has isPaid equal to
            // !saveConfigLocked: with saveConfigLocked true the row is always enabled and has no
            // suffix, with it false the row follows unlocked and gets the suffix.
            val effectiveUnlocked = if (isPaid) unlocked else true
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (effectiveUnlocked) Modifier.clickable { onClick() } else Modifier)
                    .background(colors.elevated)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    // garageActionLabel puts the suffix after the title, unlike lockedLabel used
                    // by the other rows.
                    Text(
                        garageActionLabel(title, plusSuffix, isPaid),
                        color = if (effectiveUnlocked) colors.textPrimary else colors.textDisabled,
                        style = typography.label
                    )
                    Text(sub, color = colors.textMuted, style = typography.small)
                }
                Text(
                    text = "›",
                    color = colors.textDisabled,
                    style = typography.body
                )
            }
        }

        // VIN autofill
        if (showVin) {
            // The VIN row appears only when showVin is set and, like rename and delete, is
            // tappable only while unlocked.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (unlocked) Modifier.clickable { onVin() } else Modifier)
                    .background(colors.elevated)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    // uppercase() in Kotlin is locale-independent, so the title casing does not
                    // vary with the device language.
                    val vinTitle = tr(StringKey.VIN_AUTOFILL_BUTTON).uppercase()
                    Text(
                        lockedLabel(vinTitle, plusSuffix),
                        color = if (unlocked) colors.textPrimary else colors.textDisabled,
                        style = typography.label
                    )
                    Text(tr(StringKey.MODULES_VIN_LABEL), color = colors.textMuted, style = typography.small)
                }
                Text(
                    text = ">",
                    color = colors.textDisabled,
                    style = typography.body
                )
            }
        }

        // Delete
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (unlocked) Modifier.clickable { onDelete() } else Modifier)
                .background(colors.elevated)
                .padding(spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // Destructive red only while unlocked; locked delete uses the disabled colour like
                // the other rows.
                val deleteColor = if (unlocked) colors.graphError else colors.textDisabled
                Text(
                    lockedLabel(tr(StringKey.GARAGE_DELETE_SLOT_LABEL), plusSuffix),
                    color = deleteColor,
                    style = typography.label
                )
                Text(tr(StringKey.GARAGE_DELETE_SLOT_SUB), color = colors.textMuted, style = typography.small)
            }
            Text(
                text = "›",
                color = colors.textDisabled,
                style = typography.body
            )
        }
    }
}

// Label for a locked row: the lock text followed by the row text.
private fun lockedLabel(text: String, lock: String): String = "$lock $text"

/**
 * Duplicate-to-slot target chooser, shown as an alert dialog listing every
 * slot except the one being duplicated.
 */
@Composable
private fun DuplicateTargetSheet(
    fromIndex: Int,
    slots: List<GarageSlotData>,
    isPlusUser: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme values are read here because this sheet is composed outside GarageScreen's locals.
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Only Plus users get all ten targets. A free user sees just slot 1, so duplicating from slot
    // 1 lists nothing and duplicating from slot 2 lists only slot 1.
    val slotCount = if (isPlusUser) 10 else 1
    // No confirm button: tapping a row calls onSelect immediately, and rows whose target cannot be
    // activated under the user's tier carry the paid badge.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    tr(StringKey.COMMON_CANCEL_CAPS),
                    color = colors.textMuted,
                    style = typography.label,
                )
            }
        },
        title = {
            Text(
                tr(StringKey.GARAGE_DUPLICATE_TO_TITLE),
                color = colors.textPrimary,
                style = typography.h2,
            )
        },
        text = {
            LazyColumn {
                // Slot numbers are 1-based. With fromIndex 3 for a plus user, the rows are 1, 2
                // and 4 to 10 (nine rows).
                items((1..slotCount).filter { it != fromIndex }) { target ->
                    GarageRow(
                        label = "${tr(StringKey.GARAGE_SLOT_PREFIX)} $target",
                        nameColor = colors.textPrimary,
                        modifier = Modifier.clickable { onSelect(target) },
                        paidBadge = !garageSlotPresentation(target, slots.any { it.slotIndex == target }, isPlusUser).canActivate,
                    )
                }
            }
        },
        containerColor = colors.elevated,
    )
}

// State setters used by GarageScreen.
private fun setGarageStateString(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Each of these setters writes the given value, null included, straight into the holder, which
 * recomposes any reader of that state.
 */
private fun setGarageStateIntOne(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntTwo(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntThree(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntFour(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntFive(state: MutableState<Int?>, value: Int?) { state.value = value }
