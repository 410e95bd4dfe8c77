/*
 * Supplies the design tokens to composable content. The ZenvoLorTheme function resolves a palette,
 * typography and spacing for one UI scale and publishes them through static composition locals. It
 * also maps the palette and typography onto a Material 3 dark scheme, so Material components use
 * the same values. The ZenvoLorTheme object reads those locals back, so its getters reflect the
 * provided theme only when called inside that content.
 */
package zenvolor.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Удобный доступ к токенам: `ZenvoLorTheme.colors.bg`, `ZenvoLorTheme.spacing.md` etc.
 */
object ZenvoLorTheme {
    /**
     * Outside the theme function this returns the dark palette default.
     */
    val colors: ZenvoLorColors
        @Composable get() = LocalZenvoLorColors.current

    val typography: ZenvoLorTypography
        @Composable get() = LocalZenvoLorTypography.current

    val spacing: ZenvoLorSpacing
        @Composable get() = LocalZenvoLorSpacing.current
}

/**
 * These defaults apply only outside ZenvoLorTheme; typography falls back to platform fonts because
 * the bundled ones load only inside composition.
 */
val LocalZenvoLorColors = staticCompositionLocalOf { ZenvoLorColors.dark }
val LocalZenvoLorTypography = staticCompositionLocalOf { zenvoLorTypographyDefault() }
/**
 * The default spacing is unscaled, equal to ZenvoLorSpacing.scaled(1f).
 */
val LocalZenvoLorSpacing = staticCompositionLocalOf { ZenvoLorSpacing() }

/** UI scale factor */
val LocalUiScale = staticCompositionLocalOf { 1.0f }

@Composable
fun ZenvoLorTheme(
    textColorOverride: Color? = null,
    uiScale: Float = 1.0f,
    content: @Composable () -> Unit,
) {
    // A null override keeps the dark palette exactly as defined.
    val colors = textColorOverride?.let { zenvoLorColorsWithTextOverride(it) } ?: ZenvoLorColors.dark
    val typz = zenvoLorTypography(uiScale)

    // Static locals invalidate the whole content on change. Spacing uses the same uiScale as
    // typography, e.g. 2.0 makes md 32.dp, and LocalUiScale exposes the raw factor to other code.
    CompositionLocalProvider(
        LocalZenvoLorColors provides colors,
        LocalZenvoLorTypography provides typz,
        LocalZenvoLorSpacing provides ZenvoLorSpacing.scaled(uiScale),
        LocalUiScale provides uiScale,
    ) {
        // Material roles reuse the tokens: primary takes info, error takes active, and onPrimary
        // and onError take bg.
        MaterialTheme(
            colorScheme = darkColorScheme(
                background = colors.bg,
                surface = colors.surface,
                primary = colors.info,
                error = colors.active,
                onBackground = colors.textPrimary,
                onSurface = colors.textPrimary,
                onPrimary = colors.bg,
                onError = colors.bg,
            ),
            typography = Typography(
                displayLarge = typz.display,
                headlineLarge = typz.h1,
                headlineMedium = typz.h2,
                bodyLarge = typz.body,
                bodySmall = typz.small,
                labelSmall = typz.label,
            ),
            content = content,
        )
    }
}
