/*
 * Shows a dialog that edits the gauge glow setting as a local draft: an on/off switch and, when it
 * is on, a color picker that either follows the graph color or holds a chosen hex. Edits stay in
 * remembered state and reach the caller only through onSave(enabled, selectedHex) when Save is
 * tapped, while Cancel or dismissing drops them. A null selected hex means "match graph", so the
 * swatch and the name lookup use graphColorHex in its place. Tapping the picker row toggles a list
 * with the match-graph option and the custom colors, and any pick collapses it.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.state.customColorChoices
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun GaugeGlowDialog(
    glowEnabled: Boolean,
    glowColorHex: String?,
    graphColorHex: String,
    onDismiss: () -> Unit,
    onSave: (Boolean, String?) -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // remember reads the parameters only on first composition, so later changes to glowEnabled or
    // glowColorHex from the caller do not reset the draft while the dialog stays composed.
    var enabled by remember { mutableStateOf(glowEnabled) }
    // null means the glow follows the graph color
    var selectedHex by remember { mutableStateOf<String?>(glowColorHex) }
    var dropdownExpanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(enabled, selectedHex) }) {
                Text(tr(StringKey.COMMON_SAVE_CAPS), color = colors.textPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CANCEL), color = colors.textMuted)
            }
        },
        title = { Text(tr(StringKey.THEME_GLOW_ENABLED)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tr(StringKey.THEME_GLOW_ENABLED), color = colors.textPrimary, style = typography.label)
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                // Turning the switch off only hides the color controls and keeps selectedHex, so
                // onSave still receives the last chosen color along with false.
                if (enabled) {
                    HorizontalDivider(color = colors.divider)
                    val effectiveHex = selectedHex ?: graphColorHex
                    // The comparison ignores case, so two hex strings that differ only in letter
                    // case still find the same named choice.
                    val selectedChoice = customColorChoices.firstOrNull { choice ->
                        choice.hex.equals(effectiveHex, ignoreCase = true)
                    }
                    // A known choice's name wins even when following the graph color. Otherwise a
                    // null selection shows the match-graph text, and a custom hex that is not in
                    // the list shows the raw hex string.
                    val displayName = selectedChoice?.name ?: if (selectedHex == null) {
                        tr(StringKey.GLOW_MATCH_GRAPH)
                    } else {
                        effectiveHex
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { dropdownExpanded = !dropdownExpanded },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tr(StringKey.GLOW_COLOR_LABEL), color = colors.textMuted, style = typography.label)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .background(colorFromHex(effectiveHex) ?: colors.info, RoundedCornerShape(999.dp)),
                            )
                            Text(displayName, color = colors.textPrimary, style = typography.label)
                            // The up or down triangle shows whether the dropdown is open and flips
                            // on each tap of the row.
                            Text(if (dropdownExpanded) "\u25B2" else "\u25BC", color = colors.textMuted, style = typography.label)
                        }
                    }
                    if (dropdownExpanded) {
                        Text(
                            text = tr(StringKey.THEME_MATCH_GRAPH_COLOR),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Storing null rather than a copy of graphColorHex keeps the
                                    // glow tied to the graph color, so a later graph color change
                                    // carries over.
                                    selectedHex = null
                                    dropdownExpanded = false
                                }
                                .padding(vertical = 4.dp),
                            color = if (selectedHex == null) colors.textPrimary else colors.textMuted,
                            style = typography.small,
                        )
                        // The list gets the effective hex, the same value the swatch shows. Its
                        // callback stores whatever hex it passes back as an explicit choice and
                        // closes the dropdown.
                        CustomThemeColorList(
                            selectedHex ?: graphColorHex,
                        ) {
                            selectedHex = it
                            dropdownExpanded = false
                        }
                    }
                }
            }
        },
    )
}
