package zenvolor.ui.garage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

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
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // A non-plus user gets only slot 1, so duplicating from slot 1 leaves an empty list.
    val slotCount = if (isPlusUser) 10 else 1
    // The confirm button is empty because tapping a row is the selection.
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
                // Slot numbers are 1-based, so slots must hold at least slotCount entries or
                // slots[target - 1] throws. With fromIndex 3 for a plus user, the rows are 1, 2
                // and 4 to 10 (nine rows).
                items((1..slotCount).filter { it != fromIndex }) { target ->
                    GarageRow(
                        label = tr(StringKey.GARAGE_SETTINGS_SLOT_N, target),
                        nameColor = colors.textPrimary,
                        modifier = Modifier.clickable { onSelect(target) },
                        paidBadge = !slots[target - 1].unlocked,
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
 * Each setter writes its state directly, so composables reading that state recompose.
 */
private fun setGarageStateIntOne(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntTwo(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntThree(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntFour(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setGarageStateIntFive(state: MutableState<Int?>, value: Int?) { state.value = value }
