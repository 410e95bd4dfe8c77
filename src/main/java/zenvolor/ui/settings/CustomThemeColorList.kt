/*
 * Shows a height-capped, scrollable list of named custom colour choices with a hand-drawn
 * scrollbar beside it. One scroll state is created here and given to the list column, and the
 * canvas reads the same state while drawing to place its thumb. Each entry is drawn in its own
 * colour, marked when its hex matches the selection, and passes its hex to the callback when
 * tapped. The caller owns the selection, so the mark moves only once a new selectedHex is passed
 * in.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.state.customColorChoices
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun CustomThemeColorList(
    selectedHex: String,
    onSelect: (String) -> Unit
) {
    val c = ZenvoLorTheme.colors
    // The column's verticalScroll and the canvas share this state, and because the draw block
    // reads value and maxValue, the thumb redraws as the list scrolls.
    val scrollState = rememberScrollState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 180.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Scrollbar drawn beside the list, following scrollState
        Canvas(
            modifier = Modifier
                .widthIn(min = 8.dp, max = 8.dp)
                .fillMaxSize()
        ) {
            val radius = CornerRadius(size.width / 2f, size.width / 2f) // pill

            // Track (full-height)
            drawRoundRect(
                color = c.divider.copy(alpha = 0.55f),
                size = size,
                cornerRadius = radius
            )

            val maxScroll = scrollState.maxValue.toFloat()
            // maxValue is zero when the content fits, so the ratio below would not make sense, and
            // the thumb fills the whole track instead.
            if (maxScroll <= 0f) {
                // If we somehow have no scroll range, just show a full thumb.
                drawRoundRect(
                    color = c.textPrimary.copy(alpha = 0.8f),
                    size = size,
                    cornerRadius = radius
                )
            } else {
                // The canvas height stands in for the viewport, and the content height is taken as
                // viewport plus scroll range. With height 180 and maxScroll 540, 180/720 gives
                // 0.25, so the thumb is 45px with 135px of travel, and at scroll 270 the progress
                // is 0.5 and the top sits at 67.5. With maxScroll 2000 the ratio of about 0.08 is
                // raised to 0.2, which keeps the thumb at 36px.
                val viewportFraction =
                    (size.height / (size.height + maxScroll)).coerceIn(0.2f, 1f)

                val thumbHeight = size.height * viewportFraction
                val maxThumbTravel = (size.height - thumbHeight).coerceAtLeast(0f)
                val progress = (scrollState.value / maxScroll).coerceIn(0f, 1f)

                val thumbTop = maxThumbTravel * progress

                drawRoundRect(
                    color = c.textPrimary.copy(alpha = 0.8f),
                    topLeft = Offset(0f, thumbTop),
                    size = Size(size.width, thumbHeight),
                    cornerRadius = radius
                )
            }
        }



        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            customColorChoices.forEach { choice ->
                val itemColor: Color = colorFromHex(choice.hex) ?: c.textPrimary
                // The match ignores case, so hex strings that differ only in letter case still
                // count as selected.
                val label = if (choice.hex.equals(selectedHex, ignoreCase = true)) {
                    "${choice.name} SELECTED"
                } else {
                    choice.name
                }

                Text(
                    text = label,
                    color = itemColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(choice.hex) }
                )
            }
        }
    }
}
