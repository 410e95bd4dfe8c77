/*
 * Holds the colour tokens as an immutable data class, so variants come from copy(). The
 * companion's dark instance is the only palette defined here, and it is the base both for text
 * overrides and for the composition default.
 */
package zenvolor.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра ZenvoLor.
 */
data class ZenvoLorColors(
    val bg: Color,
    val surface: Color,
    val elevated: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val textDisabled: Color,
    val divider: Color,
    val active: Color,
    val stored: Color,
    val ok: Color,
    val info: Color,
    val graphError: Color = Color(0xFFEF4444),
    /** Прозрачность линии графика. */
    val graphLineAlpha: Float = 0.95f,
    /** Стартовая прозрачность затухания графика. */
    val graphFadeAlphaStart: Float = 0.26f,
) {
    companion object {
        /**
         * graphError and the two graph alphas keep their constructor defaults, so graphError ends
         * up equal to active.
         */
        val dark = ZenvoLorColors(
            bg = Color(0xFF0A0B0D),
            surface = Color(0xFF15171A),
            elevated = Color(0xFF1E2024),
            textPrimary = Color(0xFFF2F4F7),
            textMuted = Color(0xFF8B919C),
            textDisabled = Color(0xFF565B64),
            divider = Color(0xFF2A2D33),
            active = Color(0xFFEF4444),
            stored = Color(0xFFF59E0B),
            ok = Color(0xFF22C55E),
            info = Color(0xFF60A5FA),
        )
    }
}
