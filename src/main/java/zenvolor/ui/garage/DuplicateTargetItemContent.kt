/*
 * Draws one row for a list of slot indices. The lazy-list position is first turned into a slot
 * index through items, and every later lookup uses that slot index. The row shows the matching
 * slot's name, or a localized prefix plus the number. When a slot with that index already exists,
 * it adds an overwrite label. A tap passes the slot index to onSelect, and a one-dp divider closes
 * each row.
 */
package zenvolor.ui.garage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTypography

/** Item body for one row in the duplicate-target picker sheet. */
private class DuplicateTargetItemContent(
    private val items: List<Int>,
    private val slots: List<GarageSlotData>,
    private val onSelect: (Int) -> Unit,
    private val spacing: ZenvoLorSpacing,
    private val colors: ZenvoLorColors,
    private val typography: ZenvoLorTypography,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // With items = [3, 5], position 1 gives slot index 5, which the click, label and name
            // lookups all use.
            val slotIndex = items[index]
            // True when any entry in slots has this index; only this flag decides whether the
            // overwrite label appears.
            val existing = slots.any { it.slotIndex == slotIndex }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { onSelect(slotIndex) })
                        .padding(horizontal = spacing.md, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // If firstOrNull finds no slot with this index, or the name it yields is null, the
                // text becomes the prefix followed by the number, such as the prefix then 5.
                Text(
                    text = slots.firstOrNull { it.slotIndex == slotIndex }?.name
                        ?: "${tr(StringKey.GARAGE_SLOT_PREFIX)} $slotIndex",
                    style = typography.label,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (existing) {
                    Text(
                        text = tr(StringKey.GARAGE_OVERWRITE),
                        style = typography.small,
                        color = colors.textMuted,
                    )
                }
            }
            HorizontalDivider(color = colors.divider, thickness = 1.dp)
    }
}
