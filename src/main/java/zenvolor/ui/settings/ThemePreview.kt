/*
 * Renders theme choices for a settings menu: a clickable row wraps a preview showing the theme
 * name, sample text in the theme's text color, and a small line graph in its graph color.
 * ThemeOptionMenuRow adds padding and the click handler around ThemeOptionPreview, which splits
 * its width 46/54 between the text column and ThemeSampleGraph. The graph plots fixed values, so
 * every theme shows the same shape and only the color differs.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun ThemeOptionPreview(name: String, textColor: Color, graphColor: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier.weight(0.46f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The name uses a fixed grey, so only the sample line shows the theme's text color.
            Text(text = name, color = Color(0xFFC0C0C0))
            Text(tr(StringKey.THEME_SAMPLE_TEXT), color = textColor, style = ZenvoLorTheme.typography.small)
        }
        Box(
            modifier = Modifier
                .weight(0.54f)
                .padding(start = 12.dp),
        ) {
            // The graph fills the box width left after the 12dp start padding, at a fixed 28dp
            // height.
            ThemeSampleGraph(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                graphColor = graphColor,
            )
        }
    }
}

@Composable
fun ThemeOptionMenuRow(
    name: String,
    textColor: Color,
    graphColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ThemeOptionPreview(
            name = name,
            textColor = textColor,
            graphColor = graphColor,
        )
    }
}

@Composable
fun ThemeSampleGraph(modifier: Modifier, graphColor: Color) {
    Canvas(modifier = modifier) {
        // Too small to plot anything meaningful.
        if (size.width <= 2f || size.height <= 2f) return@Canvas
        // Each value is a fraction of the plot height, measured up from the bottom.
        val values = listOf(0.10f, 0.55f, 0.25f, 0.80f)
        val left = 0f
        val right = size.width
        val top = 0f
        val bottom = size.height - 2f
        val plotW = right - left
        val plotH = bottom - top
        // With width 100 and four values, step is 33.3, giving x positions 0, 33.3, 66.7 and 100.
        val step = if (values.size <= 1) 0f else plotW / (values.size - 1)
        // With height 30, bottom is 28 and the scale is 26, so 0.10 gives y 25.4 and 0.80 gives y
        // 7.2.
        var prev = Offset(left, bottom - (values.first() * (plotH - 2f)))
        for (i in 1 until values.size) {
            val y = bottom - (values[i] * (plotH - 2f))
            val curr = Offset(left + (step * i), y)
            drawLine(
                color = graphColor.copy(alpha = 0.95f),
                start = prev,
                end = curr,
                strokeWidth = 2.2f,
            )
            // Each segment starts where the last ended, so four values draw three joined lines.
            prev = curr
        }
    }
}
