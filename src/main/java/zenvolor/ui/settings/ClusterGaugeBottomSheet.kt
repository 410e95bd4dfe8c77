/*
 * Renders a modal bottom sheet for one cluster gauge slot. It has three action tiles gated by a
 * single commercial-access flag, a sensor row that shows the first sensor option with its live
 * value, unit and sparkline, and a slot label. Tapping the sensor chip sets local state that opens
 * a picker dialog listing every option with its live reading. Live values and graph series are
 * looked up by each option's command string. Each action tile and each picker choice runs its own
 * callback before the sheet's dismiss callback, so callers see the action before the dismissal.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import zenvolor.ui.dashboard.PidSparkline
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Bottom sheet for configuring a cluster gauge tile.
 *
 * The add, remove and resize tiles are disabled and dimmed when Plus is not allowed.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ClusterGaugeBottomSheet(
    slot: Int,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    sensorOptions: List<SensorOption>,
    liveValues: Map<String, String>,
    graphSeriesByCommand: Map<String, List<PidGraphPoint>>,
    graphColor: Color,
    onDismiss: () -> Unit,
    onPickSensor: (SensorOption) -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
    onResize: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    val s = ZenvoLorTheme.spacing

    // Remembered local state that starts false, so the picker dialog stays hidden until the sensor
    // chip is tapped; it survives recomposition but resets when the sheet leaves composition.
    var showPicker by remember { mutableStateOf(false) }
    // The shown sensor is always the first entry of sensorOptions. With an empty list it is null,
    // and the value falls back to "--", the unit to an empty string and the series to an empty
    // list.
    val selectedOption = sensorOptions.firstOrNull()
    // A command with no entry in liveValues also shows "--", so a known sensor without a reading
    // looks the same as no sensor.
    val displayValue = selectedOption?.let { liveValues[it.command] } ?: "--"
    val displayUnit  = selectedOption?.unit ?: ""
    val displaySeries = selectedOption?.let { graphSeriesByCommand[it.command] } ?: emptyList()
    // One flag drives all three tiles together: enabled state, the 0.38 dimming and, inside the
    // tile, the badge.
    val plusEnter = commercialAccess.plusAllowed
    val plusAlpha = if (plusEnter) 1f else 0.38f

    // Swiping the sheet away or tapping the scrim calls onDismiss directly, without any of the
    // action callbacks.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = s.lg),
        ) {
            // Add and remove tiles side by side, then a full-width resize tile
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = s.md),
                horizontalArrangement = Arrangement.spacedBy(s.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The click runs onAdd and then onDismiss; when Plus is not allowed the tile's
                // clickable is disabled, so neither callback runs.
                GaugeActionTile(
                    label   = tr(StringKey.CLUSTER_GAUGE_ADD),
                    icon    = "+",
                    enabled = plusEnter,
                    alpha   = plusAlpha,
                    modifier = Modifier.weight(1f),
                    onClick = { onAdd(); onDismiss() },
                )
                GaugeActionTile(
                    label   = tr(StringKey.CLUSTER_GAUGE_REMOVE),
                    icon    = "-",
                    enabled = plusEnter,
                    alpha   = plusAlpha,
                    modifier = Modifier.weight(1f),
                    onClick = { onRemove(); onDismiss() },
                )
            }
            // The second row holds a single tile that fills the whole width, beneath the two
            // half-width tiles above.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = s.md),
                horizontalArrangement = Arrangement.spacedBy(s.sm),
                verticalAlignment = Alignment.Top,
            ) {
                GaugeActionTile(
                    label   = tr(StringKey.CLUSTER_GAUGE_RESIZE),
                    icon    = "<>",
                    enabled = plusEnter,
                    alpha   = plusAlpha,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onResize(); onDismiss() },
                )
            }

            // Separates the action tiles from the sensor section, with vertical padding on both
            // sides.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = s.md),
                color = colors.divider,
            )

            // Sensor selector section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = s.md),
                verticalArrangement = Arrangement.spacedBy(s.sm),
            ) {
                // Sensor name row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = tr(StringKey.CLUSTER_SENSOR_LABEL),
                        color = colors.textMuted,
                        style = t.label,
                    )
                    // The chip is clickable only when at least one option exists, so the picker
                    // can never open with no rows to choose.
                    Box(
                        modifier = Modifier
                            .border(
                                border = BorderStroke(1.dp, colors.divider),
                                shape  = RoundedCornerShape(4.dp),
                            )
                            .clickable(enabled = sensorOptions.isNotEmpty()) { showPicker = true }
                            .padding(horizontal = s.sm, vertical = s.xs),
                    ) {
                        // Shows the option's name, or the "none" label when the list is empty,
                        // followed by two spaces and a "v" as a dropdown marker.
                        Text(
                            text = (selectedOption?.name ?: tr(StringKey.CLUSTER_SENSOR_NONE)) + "  v",
                            color = colors.textPrimary,
                            style = t.label,
                        )
                    }
                }

                // Value + sparkline preview row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column {
                        Text(
                            text = displayValue,
                            color = colors.textPrimary,
                            style = t.pidReadout,
                        )
                        Text(
                            text = displayUnit,
                            color = colors.textMuted,
                            style = t.small,
                        )
                    }
                    // Sparkline --- 15% of the available width, 24.dp to 48.dp
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = s.md),
                    ) {
                        // maxWidth is the width left after the start padding. For example, 200.dp
                        // gives 30.dp, 100.dp gives 15.dp raised to 24.dp, and 400.dp gives 60.dp
                        // capped at 48.dp.
                        val sparkHeight = (maxWidth * 0.15f).coerceIn(24.dp, 48.dp)
                        // Receives an empty series when no option or no graph data exists for the
                        // command.
                        PidSparkline(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(sparkHeight),
                            series = displaySeries,
                            graphColor  = graphColor,
                        )
                    }
                }

                // Gauge slot label
                Text(
                    text = "${tr(StringKey.CLUSTER_GAUGE_LABEL)} $slot",
                    color = colors.textMuted,
                    style = t.small,
                )

                // Adds space below the slot label, on top of the outer column's bottom padding.
                Spacer(modifier = Modifier.height(s.md))
            }
        }
    }

    // Sensor picker dialog
    if (showPicker) {
        // On selection the order is: report the pick, hide the dialog, then close the whole sheet.
        SensorPickerDialog(
            options   = sensorOptions,
            liveValues = liveValues,
            onDismiss  = { showPicker = false },
            onSelect   = { picked -> onPickSensor(picked); showPicker = false; onDismiss() },
        )
    }
}

/**
 * Lightweight sensor picker dialog; tapping a row selects that sensor.
 */
@Composable
fun SensorPickerDialog(
    options: List<SensorOption>,
    liveValues: Map<String, String>,
    onDismiss: () -> Unit,
    onSelect: (SensorOption) -> Unit,
) {
    // Dismissing the dialog, whether by tapping outside or through the empty confirm button, only
    // hides the picker; the sheet stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {}  // no confirm needed; tapping a row selects it
        },
        title = {
            Text(text = tr(StringKey.CLUSTER_SENSOR_LABEL))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One clickable text row per option, in list order; an empty list gives an empty
                // column.
                for (option in options) {
                    val liveText = liveValues[option.command] ?: "--"
                    // For an option named "Speed" with command "X1", unit "km/h" and live value
                    // "42", this yields "Speed (X1) = 42 km/h"; with no live value the "42"
                    // becomes "--".
                    val labelText = "${option.name} (${option.command}) = $liveText ${option.unit}"
                    Text(
                        text = labelText,
                        modifier = Modifier.clickable { onSelect(option) },
                    )
                }
            }
        },
    )
}

/**
 * Individual action tile inside [ClusterGaugeBottomSheet].
 * When disabled, a Pro badge is shown under the label.
 */
@Composable
fun GaugeActionTile(
    label: String,
    icon: String,
    enabled: Boolean,
    alpha: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val t = ZenvoLorTheme.typography
    val s = ZenvoLorTheme.spacing

    // Border and background sit before graphicsLayer in the chain, so the alpha dims only the
    // icon, label and badge, not the tile frame. A disabled clickable leaves the tile inert, and
    // heightIn keeps tiles at least 72.dp tall so a badge does not shrink neighbours.
    Column(
        modifier = modifier
            .heightIn(min = 72.dp)
            .border(
                border = BorderStroke(1.dp, colors.divider),
                shape  = RoundedCornerShape(4.dp),
            )
            .background(
                color  = colors.elevated,
                shape  = RoundedCornerShape(4.dp),
            )
            .clickable(enabled = enabled) { onClick() }
            .padding(s.sm)
            .graphicsLayer { this.alpha = alpha },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text  = icon,
            color = colors.textPrimary,
            style = t.h2,
        )
        // A fixed gap between the icon and the label, independent of theme spacing.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text  = label,
            color = colors.textMuted,
            style = t.label,
        )
        // The badge appears only on disabled tiles; in the sheet that means all three tiles at
        // once, because they share one flag.
        if (!enabled) {
            Text(
                text  = tr(StringKey.THEME_PRO_BADGE),
                color = colors.textMuted,
                style = t.label,
                modifier = Modifier
                    .border(
                        border = BorderStroke(1.dp, colors.divider),
                        shape  = RoundedCornerShape(2.dp),
                    )
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Data types for ClusterGaugeBottomSheet
// ---------------------------------------------------------------------------

/**
 * A single sensor entry available for binding to a cluster gauge.
 */
data class SensorOption(
    val command: String,
    val name: String,
    val unit: String,
)
