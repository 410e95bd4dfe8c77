/*
 * Shows a collapsible tile that lists the sensor rows hidden from the dashboard and lets the user
 * restore one. Two remembered values drive it: whether the list is expanded, and which row is
 * waiting to be restored. A long-press on a row stores that row as the candidate. A non-null
 * candidate opens a confirmation dialog, and confirming passes the row's command to onRestore.
 */
package zenvolor.ui.dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.LivePidRow
import zenvolor.ui.theme.ZenvoLorTheme

const val SettingsButtonTag = "settings-button"

@Composable
fun UnsupportedSensorTile(
    hiddenRows: List<LivePidRow>,
    onRestore: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This return comes before the remember calls. While the list is empty, the tile and its state
    // leave composition, so when rows come back the tile starts collapsed with no dialog open.
    if (hiddenRows.isEmpty()) return
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing

    // The header row's click flips this value, which controls whether the row list below is shown.
    var expanded by remember { mutableStateOf(false) }
    // Null means no dialog. A long-press on a row sets it; confirm, cancel and outside dismissal
    // all set it back to null.
    var restoreCandidate by remember { mutableStateOf<LivePidRow?>(null) }

    // The dialog shows while a candidate exists. Confirm calls onRestore with the row's command,
    // not its name, and then clears the candidate. The title joins the prefix text, a space, the
    // row name and the suffix text.
    restoreCandidate?.let { candidate ->
        AlertDialog(
            onDismissRequest = { restoreCandidate = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRestore(candidate.command)
                        restoreCandidate = null
                    },
                ) {
                    Text(tr(StringKey.DASHBOARD_RESTORE_BUTTON), color = colors.info, style = typography.label)
                }
            },
            dismissButton = {
                TextButton(onClick = { restoreCandidate = null }) {
                    Text(tr(StringKey.DASHBOARD_ACTION_CANCEL), color = colors.textMuted, style = typography.label)
                }
            },
            title = {
                Text(
                    tr(StringKey.DASHBOARD_RESTORE_SENSOR_PREFIX) + " ${candidate.name}" +
                        tr(StringKey.DASHBOARD_RESTORE_SENSOR_SUFFIX),
                    color = colors.textPrimary,
                    style = typography.body,
                )
            },
            text = {
                Text(
                    tr(StringKey.DASHBOARD_RESTORE_SENSOR_TEXT),
                    color = colors.textMuted,
                    style = typography.label,
                )
            },
            containerColor = colors.elevated,
        )
    }

    // The border and the background use the same 4dp rounded shape, so the fill stays inside the
    // outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = spacing.xs)
            .border(1.dp, colors.divider, RoundedCornerShape(4.dp))
            .background(colors.elevated, RoundedCornerShape(4.dp)),
    ) {
        // Clickable is applied before padding, so the whole padded header, not just its text,
        // toggles the list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = spacing.md, vertical = spacing.sm),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, three hidden rows show "3 " followed by the translated suffix.
            Text(
                "${hiddenRows.size} ${tr(StringKey.DASHBOARD_UNSUPPORTED_COUNT_SUFFIX)}",
                color = colors.textMuted,
                style = typography.label,
            )
            // Up arrow when expanded, down arrow when collapsed.
            Text(
                if (expanded) "▴" else "▾",
                color = colors.textMuted,
                style = typography.label,
            )
        }

        // The rows are composed only while expanded and animate in and out when the header
        // toggles.
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Each row is drawn at 55% opacity to mark it as hidden.
                hiddenRows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(0.55f)
                            .pointerInput(row.command) {
                                // Only a long press is handled, and it just picks the candidate;
                                // the dialog still needs confirming. The pointerInput key is the
                                // row's command, so the gesture detector restarts when that
                                // command changes.
                                detectTapGestures(onLongPress = {
                                    restoreCandidate = row
                                })
                            }
                            .padding(horizontal = spacing.md, vertical = spacing.sm),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(row.name, color = colors.textPrimary, style = typography.body)
                            Text(row.command, color = colors.textMuted, style = typography.label)
                        }
                        // An empty or whitespace-only value shows as "--".
                        Text(
                            row.value.ifBlank { "--" },
                            color = colors.textMuted,
                            style = typography.label,
                        )
                    }
                }
                // A centred hint under the rows explains the long-press restore gesture.
                Text(
                    tr(StringKey.DASHBOARD_HOLD_ROW_TO_RESTORE),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = spacing.sm),
                    color = colors.textMuted,
                    style = typography.label,
                )
            }
        }
    }
}
