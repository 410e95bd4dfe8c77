/*
 * Defines a fixed ladder of eight spacing steps, from 2 to 64 dp. A companion factory multiplies
 * every step by one factor for scaled interfaces.
 */
package zenvolor.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Глобальная шкала отступов.
 *
 * Использование:
 * ```
 * Modifier.padding(ZenvoLorTheme.spacing.md)
 * ```
 *
 * Масштабированную шкалу можно получить через [scaled].
 */
data class ZenvoLorSpacing(
    val xs2: Dp = 2.dp,
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 16.dp,
    val lg: Dp = 24.dp,
    val xl: Dp = 32.dp,
    val xl2: Dp = 48.dp,
    val xl3: Dp = 64.dp,
) {
    /**
     * scaled repeats each default literally, so a change above must be mirrored here. For example,
     * a scale of 1.5 gives md = 24.dp and xl3 = 96.dp, and 1.0 matches ZenvoLorSpacing().
     */
    companion object {
        /** Возвращает шкалу с равномерным множителем. */
        fun scaled(scale: Float): ZenvoLorSpacing = ZenvoLorSpacing(
            xs2 = (2 * scale).dp,
            xs = (4 * scale).dp,
            sm = (8 * scale).dp,
            md = (16 * scale).dp,
            lg = (24 * scale).dp,
            xl = (32 * scale).dp,
            xl2 = (48 * scale).dp,
            xl3 = (64 * scale).dp,
        )
    }
}
