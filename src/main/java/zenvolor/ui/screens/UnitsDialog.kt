/*
 * Shows a modal dialog for choosing display units for speed, temperature, pressure and fuel
 * economy. Edits go into a local draft that reaches the caller through onSave only when the save
 * button is pressed. UnitsDialog seeds four remembered state variables from the given preferences
 * and derives a system label from them on every recomposition. It renders a preset row and then
 * one SegmentRow per unit kind, and each SegmentRow writes taps back into the dialog's state
 * through its onSelect callback. Cancel and outside dismissal both call onDismiss, which discards
 * the draft.
 */
package zenvolor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.FuelEconomyUnit
import zenvolor.ui.state.PressureUnit
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.TempUnit
import zenvolor.ui.state.UnitsPreferences
import zenvolor.ui.state.systemLabel
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.theme.ZenvoLorTypography

/**
 * The dialog never hides itself: both buttons only invoke callbacks, so the caller must stop
 * composing it after onSave or onDismiss.
 */
@Composable
fun UnitsDialog(
    units: UnitsPreferences,
    onDismiss: () -> Unit,
    onSave: (UnitsPreferences) -> Unit,
) {
    // Theme values are read once here and passed down, because SegmentRow takes colors and
    // typography as parameters instead of reading the theme itself.
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography

    // remember has no key, so these values come from units only when the dialog enters
    // composition; a later change to units while it is open is not reflected in the draft.
    var speed by remember { mutableStateOf(units.speed) }
    var temperature by remember { mutableStateOf(units.temperature) }
    var pressure by remember { mutableStateOf(units.pressure) }
    var fuelEconomy by remember { mutableStateOf(units.fuelEconomy) }

    // This is rebuilt from the draft on each recomposition, so the preset highlight follows every
    // edit. If systemLabel returns none of the three strings compared below, no preset box is
    // highlighted.
    val currentSystem = UnitsPreferences(speed, temperature, pressure, fuelEconomy).systemLabel()

    // The confirm handler builds a fresh UnitsPreferences from the draft at click time, so the
    // passed-in units object is never modified.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(UnitsPreferences(speed, temperature, pressure, fuelEconomy)) }) {
                Text(tr(StringKey.COMMON_SAVE), color = colors.textPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.COMMON_CANCEL), color = colors.textMuted)
            }
        },
        title = {
            Text(tr(StringKey.SETTINGS_UNITS), style = typography.label)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // System selector row; "CUSTOM" only reflects a mixed selection and is not clickable
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These strings serve both as the visible labels and as the values compared
                    // against currentSystem, and their order sets the left-to-right layout.
                    val systemOptions = listOf("IMPERIAL", "METRIC", "CUSTOM")
                    systemOptions.forEach { sys ->
                        val isSelected = currentSystem == sys
                        // weight(1f) gives each of the three preset boxes an equal share of the
                        // row width.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 40.dp)
                                .border(
                                    border = BorderStroke(1.dp, if (isSelected) colors.textPrimary else colors.divider),
                                    shape = RoundedCornerShape(4.dp),
                                )
                                .background(
                                    color = if (isSelected) colors.elevated else colors.surface,
                                    shape = RoundedCornerShape(4.dp),
                                )
                                .then(
                                    if (sys != "CUSTOM") Modifier.clickable {
                                        // Only METRIC and IMPERIAL can reach this point, because
                                        // CUSTOM gets no clickable modifier. The when has no else
                                        // branch, so any other string would do nothing. For
                                        // example, tapping METRIC sets all four fields, and the
                                        // next recomposition derives the label from those preset
                                        // values.
                                        when (sys) {
                                            "METRIC" -> {
                                                // All four fields are overwritten, so any mixed
                                                // selection made earlier is replaced.
                                                speed = SpeedUnit.KMH
                                                temperature = TempUnit.C
                                                pressure = PressureUnit.BAR
                                                fuelEconomy = FuelEconomyUnit.L100KM
                                            }
                                            "IMPERIAL" -> {
                                                speed = SpeedUnit.MPH
                                                temperature = TempUnit.F
                                                pressure = PressureUnit.PSI
                                                fuelEconomy = FuelEconomyUnit.MPG
                                            }
                                        }
                                    } else Modifier
                                )
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The preset label is shown as the raw option string rather than
                            // through tr.
                            Text(
                                text = sys,
                                color = if (isSelected) colors.textPrimary else colors.textMuted,
                                style = typography.small,
                            )
                        }
                    }
                }

                // Separates the preset row from the per-unit rows below it.
                HorizontalDivider(color = colors.divider)

                // Speed row
                SegmentRow(
                    label = tr(StringKey.UNITS_SPEED_LABEL),
                    options = SpeedUnit.entries,
                    selected = speed,
                    onSelect = { speed = it },
                    labelOf = { it.label },
                    typography = typography,
                    colors = colors,
                )

                // Temperature row
                SegmentRow(
                    label = tr(StringKey.UNITS_TEMPERATURE_LABEL),
                    options = TempUnit.entries,
                    selected = temperature,
                    onSelect = { temperature = it },
                    labelOf = { it.label },
                    typography = typography,
                    colors = colors,
                )

                // Pressure row
                SegmentRow(
                    label = tr(StringKey.UNITS_PRESSURE_LABEL),
                    options = PressureUnit.entries,
                    selected = pressure,
                    onSelect = { pressure = it },
                    labelOf = { it.label },
                    typography = typography,
                    colors = colors,
                )

                // Fuel economy row
                SegmentRow(
                    label = tr(StringKey.UNITS_FUEL_ECONOMY_LABEL),
                    options = FuelEconomyUnit.entries,
                    selected = fuelEconomy,
                    onSelect = { fuelEconomy = it },
                    labelOf = { it.label },
                    typography = typography,
                    colors = colors,
                )
            }
        },
    )
}

/**
 * Generic over the option type. An option is highlighted when it equals selected. If selected is
 * not among options, nothing is highlighted, and an empty options list draws only the label.
 */
@Composable
private fun <T> SegmentRow(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    labelOf: (T) -> String,
    typography: ZenvoLorTypography,
    colors: ZenvoLorColors,
) {
    // The label's weight(1f) takes up the leftover width, which pushes the option group to the
    // trailing edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textMuted,
            style = typography.small,
            modifier = Modifier.weight(1f),
        )
        // No spacing is set, so adjacent option boxes sit with their borders touching.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Every tap calls onSelect, including a tap on the option that is already selected,
            // and the caller's state decides what is highlighted on the next pass.
            options.forEach { option ->
                val isSelected = option == selected
                // Padding comes after clickable, so the tap target covers the whole bordered box,
                // including its inner padding.
                Box(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .border(
                            border = BorderStroke(1.dp, if (isSelected) colors.textPrimary else colors.divider),
                            shape = RoundedCornerShape(4.dp),
                        )
                        .background(
                            color = if (isSelected) colors.elevated else colors.surface,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .clickable { onSelect(option) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // labelOf supplies the displayed text, so this row needs no knowledge of the
                    // concrete unit enums.
                    Text(
                        text = labelOf(option),
                        color = if (isSelected) colors.textPrimary else colors.textMuted,
                        style = typography.small,
                    )
                }
            }
        }
    }
}
