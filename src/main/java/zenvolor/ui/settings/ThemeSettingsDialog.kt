/*
 * Shows a dialog for editing the text color, the graph color and the gauge glow settings. Edits
 * stay in local state and leave the dialog only through onSave. Clicking a preset row overwrites
 * both colors and clears the glow override. The custom rows respond to clicks only when
 * commercialAccess.plusAllowed is true, and each one opens a CustomThemeColorList. Save passes a
 * copy of preferences with the two hex fields replaced, plus the local glow flag and glow hex. The
 * Close button calls onBack when it is given and onDismiss otherwise.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.state.customColorChoices
import zenvolor.ui.state.themePresets
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Nothing is persisted here, and this code does not close the dialog after Save, so the caller
 * must do it. The glow hex passed to onSave may be null, which makes the glow follow the graph
 * color, as resolved at the effectiveGlowHex line.
 */
@Composable
fun ThemeSettingsDialog(
    preferences: UiPreferences,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    glowEnabled: Boolean = true,
    glowColorHex: String? = null,
    onDismiss: () -> Unit,
    onSave: (UiPreferences, Boolean, String?) -> Unit,
    onBack: (() -> Unit)? = null
) {
    val colors = ZenvoLorTheme.colors
    // Keyed on preferences, so a new preferences object resets the working colors and drops
    // unsaved picks. The glow state below is remembered without a key, so new glowEnabled or
    // glowColorHex arguments after first composition do not reach it.
    var textColorHex by remember(preferences) { mutableStateOf(preferences.textColorHex) }
    var graphColorHex by remember(preferences) { mutableStateOf(preferences.graphColorHex) }
    var glowEnabledLocal by remember { mutableStateOf(glowEnabled) }
    var glowColorHexLocal by remember { mutableStateOf(glowColorHex) }
    var textColorDropdownExpanded by remember { mutableStateOf(false) }
    var graphColorDropdownExpanded by remember { mutableStateOf(false) }
    var glowColorDropdownExpanded by remember { mutableStateOf(false) }
    // Tints the Save and Close labels with the chosen text color. It falls back to the theme's
    // textPrimary when colorFromHex yields null.
    val dialogTextColor = colorFromHex(textColorHex) ?: colors.textPrimary
    // Both hexes are compared ignoring case, so "#abcdef" matches a preset holding "#ABCDEF". A
    // custom pick that equals some preset's pair also marks that preset as selected. If several
    // presets share a pair, the first one wins.
    val matchingPreset = themePresets.firstOrNull { preset ->
        preset.textColorHex.equals(textColorHex, ignoreCase = true) &&
            preset.graphColorHex.equals(graphColorHex, ignoreCase = true)
    }

    // Tapping outside the dialog or pressing back goes straight to onDismiss, even when onBack is
    // set, and all local edits are lost.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        preferences.copy(
                            textColorHex = textColorHex,
                            graphColorHex = graphColorHex
                        ),
                        glowEnabledLocal,
                        glowColorHexLocal
                    )
                }
            ) { Text(tr(StringKey.COMMON_SAVE), color = dialogTextColor) }
        },
        dismissButton = {
            TextButton(onClick = { if (onBack != null) onBack() else onDismiss() }) { Text(tr(StringKey.SETTINGS_CLOSE), color = dialogTextColor) }
        },
        title = { Text(tr(StringKey.THEME_TITLE)) },
        text = {
            val selected = tr(StringKey.THEME_SELECTED)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Preset rows stay clickable whether or not custom theming is allowed.
                Text(tr(StringKey.THEME_PRESET_THEMES), fontSize = 18.sp)
                themePresets.forEach { preset ->
                    val isSelected = matchingPreset?.name == preset.name
                    val nameColor = colorFromHex(preset.rowNameColorHex) ?: colors.textPrimary
                    val firstColor = colorFromHex(preset.pairFirstColorHex) ?: colors.textPrimary
                    val secondColor = colorFromHex(preset.pairSecondColorHex) ?: colors.textPrimary
                    // The slash separator always uses this fixed literal. It falls back to
                    // textPrimary if the literal cannot be parsed.
                    val slashColor = colorFromHex("#D1D5DB") ?: colors.textPrimary
                    // With limit 2, "A/B/C" gives "A" and "B/C", so any further slashes stay in
                    // the second part. A label without a slash gives an empty second part and
                    // renders as "Name (A/)".
                    val pairParts = preset.colorPairLabel.split("/", limit = 2)
                    val pairFirst = pairParts.firstOrNull().orEmpty()
                    val pairSecond = pairParts.getOrNull(1).orEmpty()

                    val presetText = buildAnnotatedString {
                        withStyle(SpanStyle(color = nameColor)) { append(preset.name) }
                        append(" (")
                        withStyle(SpanStyle(color = firstColor)) { append(pairFirst) }
                        withStyle(SpanStyle(color = slashColor)) { append("/") }
                        withStyle(SpanStyle(color = secondColor)) { append(pairSecond) }
                        append(")")
                        if (isSelected) {
                            // The localized selected marker is appended after the closing
                            // parenthesis, in the preset's name color.
                            withStyle(SpanStyle(color = nameColor)) { append(" $selected") }
                        }
                    }

                    Text(
                        text = presetText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Sets both colors together so that the row shows as selected on
                                // the next composition.
                                textColorHex = preset.textColorHex
                                graphColorHex = preset.graphColorHex
                                // Clearing the override makes the glow follow the new graph color.
                                // The glow enabled switch is left as it is.
                                glowColorHexLocal = null
                            }
                    )
                }

                HorizontalDivider(color = colors.divider)

                // When this is false, the three custom rows get no clickable modifier and are
                // drawn at 0.38 alpha.
                val themeAccess = commercialAccess.plusAllowed
                val featureAlpha = if (themeAccess) 1f else 0.38f // Dimmed when custom theming is locked

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        tr(StringKey.THEME_CUSTOM_THEME),
                        fontSize = 18.sp,
                        modifier = Modifier.alpha(featureAlpha)
                    )
                    // The badge appears only while custom theming is locked.
                    if (!themeAccess) {
                        Text(
                            tr(StringKey.THEME_PRO_BADGE),
                            color = colors.textMuted,
                            style = ZenvoLorTheme.typography.label,
                            modifier = Modifier.border(
                                BorderStroke(1.dp, colors.divider),
                                RoundedCornerShape(4.dp)
                            ).padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }

                // Shows the choice's name when the hex appears in customColorChoices. Otherwise it
                // shows the raw hex, for example when a preset color is not in that list.
                val textColorName = customColorChoices.firstOrNull { it.hex.equals(textColorHex, ignoreCase = true) }?.name ?: textColorHex
                val graphColorName = customColorChoices.firstOrNull { it.hex.equals(graphColorHex, ignoreCase = true) }?.name ?: graphColorHex

                val customRowAlpha = if (themeAccess) 1f else 0.38f
                val customTextDisplayColor = (colorFromHex(textColorHex) ?: colors.textPrimary).copy(alpha = customRowAlpha)
                // Unlike the text row, the graph row falls back to colors.info when the hex cannot
                // be parsed.
                val customGraphDisplayColor = (colorFromHex(graphColorHex) ?: colors.info).copy(alpha = customRowAlpha)

                // The expanded flags are also checked against themeAccess at each use. If access
                // is lost while a list is open, the list hides and the arrow shows ▼.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (themeAccess) Modifier.clickable { textColorDropdownExpanded = !textColorDropdownExpanded } else Modifier),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("${tr(StringKey.THEME_TEXT_COLOR)}  $textColorName", color = customTextDisplayColor)
                    Text(if (textColorDropdownExpanded && themeAccess) "▲" else "▼", color = customTextDisplayColor)
                }
                // Picking a text color leaves this list open, whereas picking a glow color closes
                // its section.
                if (textColorDropdownExpanded && themeAccess) {
                    CustomThemeColorList(
                        selectedHex = textColorHex,
                        onSelect = { textColorHex = it }
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (themeAccess) Modifier.clickable { graphColorDropdownExpanded = !graphColorDropdownExpanded } else Modifier),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("${tr(StringKey.THEME_GRAPH_COLOR)}  $graphColorName", color = customGraphDisplayColor)
                    Text(if (graphColorDropdownExpanded && themeAccess) "▲" else "▼", color = customGraphDisplayColor)
                }
                if (graphColorDropdownExpanded && themeAccess) {
                    CustomThemeColorList(
                        selectedHex = graphColorHex,
                        onSelect = { graphColorHex = it }
                    )
                }

                // A null override means the glow uses the graph color. For example, with graph
                // "#00FF00" and no override, this row shows that color and the list preselects it.
                val effectiveGlowHex = glowColorHexLocal ?: graphColorHex
                val glowColorName = customColorChoices.firstOrNull { it.hex.equals(effectiveGlowHex, ignoreCase = true) }?.name ?: effectiveGlowHex
                val glowDisplayColor = (colorFromHex(effectiveGlowHex) ?: colors.info).copy(alpha = if (themeAccess) 1f else featureAlpha)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (themeAccess) Modifier.clickable { glowColorDropdownExpanded = !glowColorDropdownExpanded } else Modifier),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // When locked, the glow row uses the muted color instead of glowDisplayColor,
                    // so the glow hex does not show through.
                    Text(
                        "${tr(StringKey.THEME_GAUGE_GLOW_COLOR)}  $glowColorName",
                        color = if (themeAccess) glowDisplayColor else colors.textMuted.copy(alpha = featureAlpha)
                    )
                    Text(
                        if (glowColorDropdownExpanded && themeAccess) "▲" else "▼",
                        color = if (themeAccess) glowDisplayColor else colors.textMuted.copy(alpha = featureAlpha)
                    )
                }
                // The expanded glow section holds the enable switch. When glow is enabled, it also
                // holds the match-graph option and a color list.
                if (glowColorDropdownExpanded && themeAccess) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            tr(StringKey.THEME_GLOW_ENABLED),
                            color = colors.textMuted,
                            style = ZenvoLorTheme.typography.small
                        )
                        // Toggling the switch keeps glowColorHexLocal. A chosen override survives
                        // disabling and re-enabling, and it is passed to onSave even when glow is
                        // off.
                        Switch(
                            checked = glowEnabledLocal,
                            onCheckedChange = { glowEnabledLocal = it }
                        )
                    }
                    // When glow is disabled, the section stays open with only the switch visible.
                    if (glowEnabledLocal) {
                        // This option is drawn in the primary color while no override is set,
                        // which marks it as the active choice.
                        Text(
                            tr(StringKey.THEME_MATCH_GRAPH_COLOR),
                            color = if (glowColorHexLocal == null) colors.textPrimary else colors.textMuted,
                            style = ZenvoLorTheme.typography.small,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Returns to following the graph color and collapses the whole
                                    // glow section, switch included.
                                    glowColorHexLocal = null
                                    glowColorDropdownExpanded = false
                                }
                                .padding(vertical = 4.dp)
                        )
                        // Picking a color stores it as an explicit override even when it equals
                        // the current graph color. It then collapses the section, so later graph
                        // changes no longer move the glow.
                        CustomThemeColorList(
                            selectedHex = glowColorHexLocal ?: graphColorHex,
                            onSelect = {
                                glowColorHexLocal = it
                                glowColorDropdownExpanded = false
                            }
                        )
                    }
                }
            }
        }
    )
}
