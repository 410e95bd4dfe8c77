/*
 * Draws a capsule-shaped status badge: a small dot in an accent color, followed by the localized
 * label for the given connection status. Both colors come from the status. CONNECTED and POLLING
 * share one accent, CONNECTING and RECONNECTING share another, and ERROR and DISCONNECTED each
 * have their own. Colors, typography and spacing are all read from ZenvoLorTheme.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.state.ConnectionStatus
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
internal fun ConnectionPill(status: ConnectionStatus) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // This when has no else branch, so adding a ConnectionStatus value will not compile until it
    // is given an accent here and a label color below.
    val accent = when (status) {
        ConnectionStatus.CONNECTED, ConnectionStatus.POLLING -> colors.ok
        ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> colors.info
        ConnectionStatus.ERROR -> colors.active
        ConnectionStatus.DISCONNECTED -> colors.textDisabled
    }
    // Only DISCONNECTED dims its label to the muted color. Every other status, ERROR included,
    // keeps the primary text color.
    val labelColor = when (status) {
        ConnectionStatus.CONNECTED, ConnectionStatus.POLLING, ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING, ConnectionStatus.ERROR -> colors.textPrimary
        ConnectionStatus.DISCONNECTED -> colors.textMuted
    }
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(999.dp))
            .background(colors.surface, RoundedCornerShape(999.dp))
            .padding(horizontal = spacing.sm, vertical = spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8dp square with the same oversized radius renders as a circular dot filled with the
        // status accent.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(accent, RoundedCornerShape(999.dp)),
        )
        // This uses the composable overload, which resolves the label through tr rather than
        // taking an explicit language.
        Text(
            text = status.localizedDashboardLabel(),
            color = labelColor,
            style = typography.label,
        )
    }
}
