package zenvolor.ui.garage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.theme.ZenvoLorTypography

private fun confirmSlotSave(
    index: Int,
    slots: List<GarageSlotData>,
    isPlusUser: Boolean,
    onSaveToSlot: (Int, Int) -> Unit,
    layoutType: Int,
    onShowUpgrade: (Int) -> Unit,
    pendingSaveSlot: MutableState<Int?>
) {
    // An empty slot has no entry, so a null here means "unoccupied", not an error.
    val slot = slots.find { it.slotIndex == index }
    val p = garageSlotPresentation(index, slot != null, isPlusUser)
    // Which branch runs depends only on the slot index, whether the slot is occupied and the
    // user's tier. The layout type goes to the upgrade prompt so it can resume the same save.
    if (p.canSave) onSaveToSlot(index, layoutType) else onShowUpgrade(layoutType)
    // The pending save is cleared on both branches, so the confirmation closes even when the
    // upgrade prompt opens instead of a save.
    pendingSaveSlot.value = null
}

private fun selectSlotAndClose(onSelectSlot: (Int) -> Unit, index: Int, pendingSaveSlot: MutableState<Int?>) {
    onSelectSlot(index)
    // Selecting a slot also discards any pending save for it.
    pendingSaveSlot.value = null
}

private fun runForSlotAndCloseSheet(onSlotAction: (Int) -> Unit, index: Int, actionSheetSlot: MutableState<Int?>) {
    onSlotAction(index)
    // The sheet closes only after the action has run, so the callback still sees which slot was
    // open.
    actionSheetSlot.value = null
}

private fun renameTextValue(renameText: MutableState<String>): String = renameText.value

private fun confirmRename(
    onRenameSlot: (Int, String) -> Unit,
    index: Int,
    renameText: MutableState<String>,
    renamingSlot: MutableState<Int?>
) {
    // The current text is sent as typed. Empty or blank names reach the callback unchanged.
    onRenameSlot(index, renameTextValue(renameText))
    renamingSlot.value = null
}

private fun confirmDelete(onDeleteSlot: (Int) -> Unit, index: Int, deletingSlot: MutableState<Int?>) {
    onDeleteSlot(index)
    deletingSlot.value = null
}

private fun confirmDuplicate(
    onDuplicateSlot: (Int, Int) -> Unit,
    index: Int,
    duplicatingSlot: MutableState<Int?>,
    targetIndex: Int
) {
    onDuplicateSlot(index, targetIndex)
    // The source index comes first and the target second. Swapping them would copy in the wrong
    // direction.
    duplicatingSlot.value = null
}

// Hands a snapshot of the pending edits to the callback, then discards them.
private fun <K, V> commitEdits(onCommit: (Int?, Map<K, V>) -> Unit, slot: Int?, edits: SnapshotStateMap<K, V>) {
    // The map is copied before clearing, so the callback keeps the edits even after the live map
    // is emptied on the next line.
    onCommit(slot, edits.toMap())
    edits.clear()
}

@Composable
internal fun GarageBadge(label: String, active: Boolean, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    val bg = if (active) colors.surface else colors.bg
    val text = if (active) colors.ok else colors.textDisabled
    // Active badges get a faint tint of their text colour as a border. Inactive ones use the plain
    // divider colour.
    val border = if (active) colors.ok.copy(alpha = 0.3f) else colors.divider
    Text(
        text = label,
        style = typography.label,
        color = text,
        modifier = Modifier
            .border(BorderStroke(1.dp, border), RoundedCornerShape(2.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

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
                        style = typography.micro,
                        color = colors.accent,
                        modifier = Modifier
                            .border(BorderStroke(1.dp, colors.accent.copy(alpha = 0.6f)), RoundedCornerShape(2.dp))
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
                        style = typography.micro,
                        color = colors.accent,
                        modifier = Modifier
                            .border(BorderStroke(1.dp, colors.accent.copy(alpha = 0.6f)), RoundedCornerShape(2.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
            } else null,
            onClick = onDuplicate
        )
        // Without save permission the row and its divider are left out entirely rather than shown
        // disabled.
        if (canSave) {
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
            SheetAction(
                label = "save current config here",
                tagline = "overwrites this slot's config",
                textColor = colors.textPrimary,
                onClick = onSaveCurrentConfig
            )
        }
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
        // Delete is always offered, last, and in the error colour.
        SheetAction(
            label = "delete slot",
            tagline = "config values preserved serial-side",
            textColor = ZenvoLorColors.errRed,
            onClick = onDelete
        )
    }
}
