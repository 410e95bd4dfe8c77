/*
 * Copies the dark palette with a new primary text colour, making muted and disabled text that
 * colour at 62% and 36% alpha.
 */
package zenvolor.ui.theme

import androidx.compose.ui.graphics.Color

fun zenvoLorColorsWithTextOverride(textPrimary: Color): ZenvoLorColors {
    return ZenvoLorColors.dark.copy(
        textPrimary = textPrimary,
        textMuted = textPrimary.copy(alpha = 0.62f),
        textDisabled = textPrimary.copy(alpha = 0.36f),
    )
}
