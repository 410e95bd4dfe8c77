/*
 * Renders one live sensor reading as a dashboard row: name, command and unit on the left, the
 * current value on the right, and a graph of recent points below. A tap is passed to the caller,
 * while a long press opens a menu whose edit and remove items appear only when their callbacks are
 * given. The caller owns the expanded flag. When it is true, the compact graph is replaced by a
 * taller one plus min, average and max figures computed from the non-error points of the same
 * series. The only state held locally is whether the long-press menu is showing.
 */
package zenvolor.ui.dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.LivePidFreshness
import zenvolor.ui.state.LivePidRow
import zenvolor.ui.state.LivePidValueKind
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * The compact graph's test tag is this prefix, a hyphen and the command, so a row for 010C is
 * tagged pid-graph-010C.
 */
const val PidGraphTagPrefix = "pid-graph"
/**
 * Compared inclusively, so a reading of 3800 lights the indicator and 3799 does not.
 */
private const val ShiftLightRpmThreshold = 3800

@Composable
fun PidRow(
    pid: LivePidRow,
    graphSeries: List<PidGraphPoint> = emptyList(),
    graphColor: Color,
    shiftLightEnabled: Boolean = false,
    isExpanded: Boolean = false,
    onTap: (() -> Unit)? = null,
    onEditSensor: (() -> Unit)? = null,
    onRemoveTile: (() -> Unit)? = null,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Remembered per row. It is set by a long press and cleared by dismissing the menu or choosing
    // an item.
    var showLongPressMenu by remember { mutableStateOf(false) }
    // toIntOrNull gives null for text such as "2500.5" or a non-numeric placeholder, so such
    // values never light the indicator.
    val rpm = pid.value.toIntOrNull()
    // Shift light only for fresh engine RPM readings at or above the threshold.
    val showShiftIndicator = shiftLightEnabled && pid.freshness == LivePidFreshness.FRESH &&
        pid.command == "010C" && rpm != null && rpm >= ShiftLightRpmThreshold

    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(BorderStroke(1.dp, colors.divider))
                .combinedClickable(
                    onClick = { onTap?.invoke() },
                    onLongClick = {
                        if (onEditSensor != null || onRemoveTile != null) {
                            // The menu opens only if at least one action exists, so a long press
                            // on a row with both callbacks null does nothing rather than showing
                            // an empty menu.
                            showLongPressMenu = true
                        }
                    },
                )
                .padding(horizontal = spacing.md, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The Box lets the shift indicator overlay the top-end corner above the value text,
            // since it is drawn after the Row.
            Box(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Sensor name, mode/PID, units.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives the name the leftover width and ellipsizes it on one
                        // line, so the command and unit after it stay visible.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = pid.name,
                            style = typography.body,
                            color = colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        Text(
                            text = "(${pid.command})",
                            style = typography.label,
                            color = colors.textMuted,
                        )
                        Text(
                            text = pid.unit,
                            style = typography.small,
                            color = colors.textMuted,
                        )
                    }
                    // Live value display.
                    Text(
                        text = pid.value,
                        style = typography.pidReadout,
                        color =
                            if (pid.freshness == LivePidFreshness.FRESH) colors.textPrimary else colors.textMuted,
                        textAlign = TextAlign.End,
                    )
                }
                if (showShiftIndicator) {
                    Text(
                        modifier = Modifier.align(Alignment.TopEnd),
                        text = tr(StringKey.DASHBOARD_SHIFT_INDICATOR),
                        style = typography.label,
                        color = colors.active,
                    )
                }
            }
            // Sparkline derived from live PID readings.
            if (!isExpanded) {
                // Height is 8% of the available width clamped to 18–30dp. At 300dp wide that is
                // 24dp, 200dp gives 16dp raised to 18dp, and 400dp gives 32dp capped at 30dp.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val sparklineHeight = (maxWidth * 0.08f).coerceIn(18.dp, 30.dp)
                    // Only this compact graph carries the test tag. The expanded graph below is
                    // untagged. Both graphs get the same zero-centering flag for derived gauge
                    // pressure.
                    PidSparkline(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sparklineHeight)
                            .testTag("$PidGraphTagPrefix-${pid.command}"),
                        series = graphSeries,
                        graphColor = graphColor,
                        centerOnZero = pid.valueKind == LivePidValueKind.DERIVED_GAUGE_PRESSURE,
                    )
                }
            }
            // When expanding, the compact graph disappears at once while this block animates in.
            // When collapsing, the compact graph returns immediately while this block animates
            // out, so both can be visible briefly.
            AnimatedVisibility(visible = isExpanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // Height is 22% of the width clamped to 60–120dp. For example, 300dp wide
                        // gives 66dp, and 600dp gives 132dp capped at 120dp.
                        val graphHeight = (maxWidth * 0.22f).coerceIn(60.dp, 120.dp)
                        PidSparkline(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(graphHeight),
                            series = graphSeries,
                            graphColor = graphColor,
                            centerOnZero = pid.valueKind == LivePidValueKind.DERIVED_GAUGE_PRESSURE,
                        )
                    }
                    // takeIf yields null for error points, and mapNotNull drops them, so the
                    // statistics cover only valid readings.
                    val numericValues = graphSeries
                        .mapNotNull { point ->
                            point.value.takeIf { !point.isError }
                        }
                    // Statistics are hidden when the series is empty or every point is an error.
                    if (numericValues.isNotEmpty()) {
                        val minValue = numericValues.minOrNull() ?: 0f
                        val maxValue = numericValues.maxOrNull() ?: 0f
                        // For values 1, 2 and 4 the row shows min 1.0, avg 2.3 and max 4.0 after
                        // one-decimal formatting.
                        val avgValue = numericValues.average()
                        Box(modifier = Modifier.fillMaxWidth()) {
                            // String.format uses the default locale, so the decimal separator
                            // follows the device setting and may be a comma.
                            Text(
                                modifier = Modifier.align(Alignment.CenterStart),
                                text = "${tr(StringKey.DASHBOARD_STAT_MIN)}  ${String.format("%.1f", minValue)} ${pid.unit}",
                                style = typography.small,
                                color = colors.textMuted,
                            )
                            Text(
                                modifier = Modifier.align(Alignment.Center),
                                text = "${tr(StringKey.DASHBOARD_STAT_AVG)}  ${String.format("%.1f", avgValue)} ${pid.unit}",
                                style = typography.small,
                                color = colors.textMuted,
                            )
                            Text(
                                modifier = Modifier.align(Alignment.CenterEnd),
                                text = "${tr(StringKey.DASHBOARD_STAT_MAX)}  ${String.format("%.1f", maxValue)} ${pid.unit}",
                                style = typography.small,
                                color = colors.textMuted,
                            )
                        }
                    }
                }
            }
        }
        // Placed in the outer Box next to the row's Column, so the menu is anchored to the row.
        DropdownMenu(
            expanded = showLongPressMenu,
            onDismissRequest = { showLongPressMenu = false },
        ) {
            // Each item closes the menu before invoking its callback, so the menu does not stay
            // open if the callback removes or changes this row.
            if (onEditSensor != null) {
                DropdownMenuItem(
                    text = { Text(tr(StringKey.DASHBOARD_EDIT_SENSOR)) },
                    onClick = {
                        showLongPressMenu = false
                        onEditSensor()
                    },
                )
            }
            if (onRemoveTile != null) {
                DropdownMenuItem(
                    text = { Text(tr(StringKey.DASHBOARD_REMOVE_TILE)) },
                    onClick = {
                        showLongPressMenu = false
                        onRemoveTile()
                    },
                )
            }
        }
    }
}
