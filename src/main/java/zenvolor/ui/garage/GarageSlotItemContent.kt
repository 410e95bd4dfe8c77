/*
 * Draws one row of a lazy garage slot list, where the row's list position is mapped to a slot
 * number through items. The slot's data is looked up in slots, and garageSlotPresentation decides
 * whether the row can be activated. A click on an inactive, activatable row either calls
 * onActivate at once or records the slot in pendingSwitchIndex. A long press records it in
 * longPressedIndex. Both MutableState holders are passed in from outside; this row only writes to
 * them.
 */
package zenvolor.ui.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTypography

class GarageSlotItemContent(
    private val items: List<Int>,
    private val activeSlotIndex: Int,
    private val slots: List<GarageSlotData>,
    private val isPlusUser: Boolean,
    private val colors: ZenvoLorColors,
    private val isDirty: Boolean,
    private val onActivate: (Int) -> Unit,
    private val spacing: ZenvoLorSpacing,
    private val slotFallbackPrefix: String,
    private val longPressedIndex: MutableState<Int?>,
    private val pendingSwitchIndex: MutableState<Int?>,
    private val typography: ZenvoLorTypography,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is a position in items, not a slot number, so it must be below items.size or this
        // throws.
        val slotIndex = items[index]
        val isActive = slotIndex == activeSlotIndex
        // A slot number with no matching entry gives null. Duplicate entries resolve to the first
        // match.
        val slotData = slots.firstOrNull { it.slotIndex == slotIndex }
        // Both a missing entry and an entry with a null snapshot count as empty. For example, slot
        // 3 with no entry in slots is empty.
        val isEmpty = slotData?.snapshotJson == null
        // The third argument receives the negation of isEmpty, meaning true when the slot has a
        // snapshot.
        val presentation = garageSlotPresentation(slotIndex, !isEmpty, isPlusUser)
        val canActivate = presentation.canActivate
        val name = slotName(slots, slotFallbackPrefix, slotIndex)
        val meta = slotMeta(slots, slotIndex)
        // Rows that cannot be activated are dimmed to 40% and get no click or long-press handlers
        // at all.
        val rowAlpha = if (canActivate) 1f else 0.4f
        val rowBg = if (isActive) colors.elevated else colors.bg
        val rowMod = Modifier
            .fillMaxWidth()
            .alpha(rowAlpha)
            .background(rowBg)
            .then(
                if (canActivate) {
                    // Keyed on slotIndex, so the same lambda instance is kept across
                    // recompositions while the slot stays the same.
                    val longPressAction = remember(slotIndex) {
                        { longPressedIndex.value = slotIndex }
                    }
                    // The keys cover every captured value the click logic reads, so a changed
                    // isDirty or isEmpty rebuilds the lambda instead of using a stale one.
                    val clickAction = remember(isActive, isDirty, isEmpty, slotIndex, onActivate) {
                        {
                            // Clicking the already active row does nothing. Switching while dirty
                            // to an empty slot skips the confirmation and activates directly.
                            if (!isActive) {
                                // Unsaved changes: ask before switching away
                                if (isDirty && !isEmpty) pendingSwitchIndex.value = slotIndex
                                else onActivate(slotIndex)
                            }
                        }
                    }
                    Modifier.combinedClickable(
                        onClick = clickAction,
                        onLongClick = longPressAction
                    )
                } else Modifier
            )
            .padding(horizontal = spacing.md, vertical = 10.dp)

        Row(
            modifier = rowMod,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Slot numbers are zero-padded to two digits, so 7 shows as "07" and 12 stays "12".
            Text(
                text = slotIndex.toString().padStart(2, '0'),
                color = if (isActive) colors.textMuted else colors.textDisabled,
                style = typography.small,
                modifier = Modifier.width(28.dp)
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Any existing entry, even one with a null snapshot, shows its name in the primary
                // color.
                Text(
                    text = name,
                    color = if (isActive || slotData != null) colors.textPrimary else colors.textDisabled,
                    style = typography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = meta,
                    color = if (isActive) colors.textMuted else colors.textDisabled,
                    style = typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Status badge (right side)
            when {
                // The branch order matters: an active row always shows the active badge, even when
                // it is empty or cannot be activated.
                isActive -> GarageBadge(tr(StringKey.GARAGE_BADGE_ACTIVE), true, colors, typography)
                isEmpty && canActivate -> GarageBadge(tr(StringKey.GARAGE_BADGE_EMPTY), false, colors, typography)
                // Only inactive rows that cannot be activated reach this branch.
                !canActivate -> GarageBadge(tr(StringKey.GARAGE_BADGE_PLUS), false, colors, typography)
                else -> { /* no badge for occupied non-active */ }
            }
        }

        // A divider follows every row, including the last one.
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
    }
}
