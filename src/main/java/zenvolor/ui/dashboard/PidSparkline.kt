/*
 * Draws a sparkline of up to 40 samples on a Canvas. Values are scaled into the height, keeping a
 * 2-pixel margin top and bottom. Each adjacent pair of points first gets a gradient-filled band
 * down to a baseline. A second pass then draws the line segments, so every line sits on top of the
 * fills. Error samples are pinned to the baseline, and any segment touching one uses the theme
 * error colour.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import zenvolor.ui.state.PidGraphPoint
import zenvolor.ui.theme.ZenvoLorTheme
import kotlin.math.abs
import kotlin.math.max

@Composable
fun PidSparkline(
    modifier: Modifier,
    series: List<PidGraphPoint>,
    graphColor: Color,
    centerOnZero: Boolean = false,
) {
    val colors = ZenvoLorTheme.colors
    Canvas(modifier = modifier) {
        // An empty series or a canvas no taller than 4 pixels has no room to draw, so nothing is
        // drawn.
        if (series.isEmpty() || size.width <= 0 || size.height <= 4f) return@Canvas
        // take keeps the first 40 entries of the list.
        val safeSeries = series.take(40)
        val values = safeSeries.map { it.value }
        val minValue = values.minOrNull() ?: 0f
        val maxValue = values.maxOrNull() ?: 1f
        var minVal = minValue
        var maxVal = maxValue

        if (centerOnZero) {
            // Centering makes the range symmetric around zero, and 0.1 is the smallest half-range;
            // for example, values from -3 to 5 become -5 to 5.
            val absMax = max(abs(minVal), max(abs(maxVal), 0.1f))
            minVal = -absMax
            maxVal = absMax
        }

        // A flat series, or any range of 0.01 or less, falls back to 1 so the division below stays
        // finite.
        val span = (maxVal - minVal).takeIf { it > 0.01f } ?: 1f
        val yBase = size.height - 2f
        val yPad = yBase.coerceAtLeast(2f)
        // When centered, zero maps to the middle (height 100 gives 50); otherwise the baseline is
        // 2 pixels above the bottom.
        val zeroY = if (centerOnZero) {
            (size.height - ((0f - minVal) / span * (size.height - 4f))).coerceIn(2f, yPad)
        } else {
            yBase.coerceIn(2f, yPad)
        }
        // 40 slots leave 39 gaps across the width, so a width of 390 gives a step of 10.
        val stepX = size.width / 39
        // Short series are right-aligned so the newest point sits at the right edge.
        val padPoints = (40 - safeSeries.size).coerceAtLeast(0)
        val mapped = safeSeries.mapIndexed { idx, point ->
            val x = (idx + padPoints) * stepX
            val y = if (point.isError) {
                zeroY
            } else {
                val yRaw = ((point.value - minVal) / span)
                (size.height - (yRaw * (size.height - 4f))).coerceIn(2f, yPad)
            }
            Triple(x, y, point.isError)
        }

        for (i in 0 until mapped.lastIndex) {
            val p1 = mapped[i]
            val p2 = mapped[i + 1]
            val baseColor = if (p1.third || p2.third) colors.graphError else graphColor
            val fillPath = Path().apply {
                moveTo(p1.first, zeroY)
                lineTo(p1.first, p1.second)
                lineTo(p2.first, p2.second)
                lineTo(p2.first, zeroY)
                close()
            }
            drawPath(
                path = fillPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        baseColor.copy(alpha = colors.graphFadeAlphaStart),
                        baseColor.copy(alpha = 0f),
                    ),
                ),
            )
        }

        // This pass runs after every fill has been drawn, so no later fill covers an earlier line.
        for (i in 0 until mapped.lastIndex) {
            val p1 = mapped[i]
            val p2 = mapped[i + 1]
            val lineColor = if (p1.third || p2.third) {
                colors.graphError
            } else {
                graphColor.copy(alpha = colors.graphLineAlpha)
            }
            drawLine(lineColor, Offset(p1.first, p1.second), Offset(p2.first, p2.second), strokeWidth = 2.2f)
        }
    }
}
