/*
 * Renders a dashboard panel titled with the localized garage string, holding one clickable
 * bordered tile that centers a title and, when present, a muted meta line beneath it. The caller's
 * modifier starts the chain, so anything it sets comes before the tile's own full width, 52dp
 * minimum height, border, background, click handling and padding.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.SectionPanel
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun GarageTile(
    title: String,
    metaLine: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val t = ZenvoLorTheme.colors
    val typo = ZenvoLorTheme.typography
    val sp = ZenvoLorTheme.spacing

    SectionPanel(title = tr(StringKey.DASHBOARD_GARAGE)) {
        // Border and background are applied before clickable, and padding comes last, so the whole
        // bordered area is the click target and the padding only insets the text.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .border(1.dp, t.divider, RoundedCornerShape(4.dp))
                .background(t.elevated, RoundedCornerShape(4.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = sp.md, vertical = sp.sm),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = title, color = t.textPrimary, style = typo.body)
                // A null metaLine drops the second Text entirely, leaving only the title, while an
                // empty string still adds an empty Text.
                if (metaLine != null) {
                    Text(
                        text = metaLine,
                        color = t.textMuted,
                        style = typo.small,
                        fontFamily = typo.dtcCode.fontFamily
                    )
                }
            }
        }
    }
}
