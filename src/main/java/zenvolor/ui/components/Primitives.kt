/*
 * Small stateless composables for shared visual pieces: a 1dp rule, a muted label, a name/value
 * row and a status pill. Each one takes its colors, type styles and spacing from ZenvoLorTheme, so
 * all of them follow the theme. The caller's modifier comes first, and each component's own
 * sizing, background and padding are chained after it.
 */
package zenvolor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun DsHairlineDivider(modifier: Modifier = Modifier) {
    // A Spacer draws nothing itself, so the background across its full width and 1dp height forms
    // the line.
    Spacer(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(ZenvoLorTheme.colors.divider)
    )
}

@Composable
fun DsLabel(text: String, modifier: Modifier = Modifier) {
    Text(text = text, style = ZenvoLorTheme.typography.label, color = ZenvoLorTheme.colors.textMuted, modifier = modifier)
}

@Composable
fun DsDataRow(
    name: String,
    value: String,
    modifier: Modifier = Modifier,
    valueStyle: TextStyle = ZenvoLorTheme.typography.dtcCode
) {
    // Background is applied before padding, so the surface color also fills the padded margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ZenvoLorTheme.colors.surface)
            .padding(horizontal = ZenvoLorTheme.spacing.md, vertical = ZenvoLorTheme.spacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = name, style = ZenvoLorTheme.typography.small, color = ZenvoLorTheme.colors.textMuted)
        // SpaceBetween pushes this text to the row's end, and TextAlign.End keeps wrapped lines
        // right-aligned.
        Text(
            text = value,
            style = valueStyle,
            color = ZenvoLorTheme.colors.textPrimary,
            textAlign = TextAlign.End
        )
    }
}

@Composable
fun DsConnectedPill(text: String, modifier: Modifier = Modifier, connected: Boolean = true) {
    // Only the dot color reflects the connection state, and the text color stays the same.
    val dotColor = if (connected) ZenvoLorTheme.colors.ok else ZenvoLorTheme.colors.textDisabled
    // Clipping before the background rounds the fill. Compose clamps the 9999dp radius to half the
    // height, which gives fully round ends.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(9999.dp))
            .background(ZenvoLorTheme.colors.surface)
            .padding(horizontal = ZenvoLorTheme.spacing.md, vertical = ZenvoLorTheme.spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same clamped radius on an 8dp square makes the dot a circle.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(9999.dp)).background(dotColor))
        Spacer(Modifier.width(ZenvoLorTheme.spacing.sm))
        Text(text = text, style = ZenvoLorTheme.typography.label, color = ZenvoLorTheme.colors.textPrimary)
    }
}
