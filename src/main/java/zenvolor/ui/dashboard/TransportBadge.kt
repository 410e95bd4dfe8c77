/*
 * Shows a short label as muted text inside a 1 dp rounded outline in the divider colour. The
 * padding comes after the border in the modifier chain, so the space sits inside the outline,
 * between it and the text.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun TransportBadge(label: String) {
    Text(
        text = label,
        modifier = Modifier
            .border(BorderStroke(1.dp, ZenvoLorTheme.colors.divider), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = ZenvoLorTheme.colors.textMuted,
        style = ZenvoLorTheme.typography.label,
    )
}
