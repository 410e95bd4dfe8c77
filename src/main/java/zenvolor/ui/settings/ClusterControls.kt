/*
 * Draws the cluster settings controls: two segmented pickers over every ClusterGaugeLayout entry
 * and an on/off tile. Both pickers hold no selection state of their own. They compare each entry
 * with the caller's `selected` value and report taps through `onSelect`. The highlight therefore
 * moves only after the caller recomposes with the new value. The toggle tile hands all its work to
 * QuietToggleTile and adds a localized state subtitle.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zenvolor.ui.components.QuietToggleTile
import zenvolor.ui.components.SettingsSectionHeader
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.ClusterGaugeLayout
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Marks the chosen segment with the theme's elevated surface color and primary text color, and
 * shows labels in their original case.
 */
@Composable
fun ClusterLayoutSelectorTile(
    selected: ClusterGaugeLayout,
    onSelect: (ClusterGaugeLayout) -> Unit,
) {
    val c = ZenvoLorTheme.colors
    val ty = ZenvoLorTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsSectionHeader(tr(StringKey.CLUSTER_PRESET_HEADER))
        // Segmented control: one equal-width segment per layout, separated by dividers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .border(BorderStroke(1.dp, c.divider), RoundedCornerShape(4.dp))
                .background(c.surface, RoundedCornerShape(4.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number of segments follows the enum. In a Row, the weighted boxes split whatever
            // width the fixed 1dp dividers leave. With three entries, for example, each segment
            // gets a third of (full width − 2dp).
            ClusterGaugeLayout.entries.forEachIndexed { index, layout ->
                if (index > 0) {
                    // A divider goes only before segments after the first, so n entries give n−1
                    // dividers. Its height is fixed at 48dp, the row's minimum height.
                    Spacer(Modifier.size(1.dp, 48.dp).background(c.divider))
                }
                // Selection is a plain equality test against the hoisted value, so at most one
                // segment is highlighted.
                val isSelected = layout == selected
                // `clickable` comes before `padding`, so the padded area also counts as part of
                // the touch target.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .background(if (isSelected) c.elevated else Color.Transparent)
                        .clickable { onSelect(layout) }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label keeps default wrapping, so a long name can wrap inside its
                    // segment.
                    Text(
                        layout.label,
                        color = if (isSelected) c.textPrimary else c.textMuted,
                        textAlign = TextAlign.Center,
                        style = ty.small,
                    )
                }
            }
        }
    }
}

/**
 * Same layout as ClusterLayoutSelectorTile, but the caller's `activeColor` replaces the theme
 * highlight on the chosen segment. The container border and background stay neutral.
 */
@Composable
fun ClusterPresetTiles(
    selected: ClusterGaugeLayout,
    activeColor: Color,
    onSelect: (ClusterGaugeLayout) -> Unit,
) {
    val c = ZenvoLorTheme.colors
    val ty = ZenvoLorTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsSectionHeader(tr(StringKey.CLUSTER_PRESETS_HEADER))
        // Neutral outline container; only the active segment carries the accent.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .border(BorderStroke(1.dp, c.divider), RoundedCornerShape(4.dp))
                .background(c.surface, RoundedCornerShape(4.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ClusterGaugeLayout.entries.forEachIndexed { index, layout ->
                if (index > 0) {
                    Spacer(Modifier.size(1.dp, 48.dp).background(c.divider))
                }
                val isSelected = layout == selected
                // The selected segment's fill is `activeColor` at 16% alpha, so for an opaque
                // accent the tint is faint and the text stays readable.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .background(if (isSelected) activeColor.copy(alpha = 0.16f) else Color.Transparent)
                        .clickable { onSelect(layout) }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is uppercased and kept to one unwrapped line. With
                    // `TextOverflow.Visible`, a label wider than its segment is drawn past the
                    // segment's edge rather than ellipsized.
                    Text(
                        layout.label.uppercase(),
                        color = if (isSelected) activeColor else c.textMuted,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Visible,
                        softWrap = false,
                        maxLines = 1,
                        style = ty.label.copy(fontSize = 10.sp),
                    )
                }
            }
        }
    }
}

/**
 * On/Off toggle tile that shows a localized On or Off state label.
 */
@Composable
fun ClusterToggleTile(
    label: String,
    checked: Boolean,
    activeColor: Color,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The subtitle is picked from `checked` on every recomposition, so it always matches the state
    // the caller passes in.
    QuietToggleTile(
        label = label,
        checked = checked,
        activeColor = activeColor,
        onCheckedChange = onCheckedChange,
        subtitle = tr(if (checked) StringKey.COMMON_ON else StringKey.COMMON_OFF),
    )
}
