package zenvolor.ui.theme

import androidx.compose.runtime.Composable

/**
 * Удобный доступ к токенам: `ZenvoLorTheme.colors.bg`, `ZenvoLorTheme.spacing.md` etc.
 */
object ZenvoLorTheme {
    /**
     * Each getter reads a composition local, so it works only inside composable code.
     */
    val colors: ZenvoLorColors
        @Composable get() = LocalZenvoLorColors.current

    val typography: ZenvoLorTypography
        @Composable get() = LocalZenvoLorTypography.current

    val spacing: ZenvoLorSpacing
        @Composable get() = LocalZenvoLorSpacing.current
}
