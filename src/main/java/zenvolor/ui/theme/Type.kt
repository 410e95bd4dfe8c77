/*
 * Builds the app's text styles from bundled Plex font resources, with every dimension multiplied
 * by one scale factor. The composable entry point loads three font families during composition and
 * caches the built result, keyed on the scale and those families. A non-composable variant passes
 * platform families instead, so a typography can be made outside composition. Both paths share one
 * private builder, so only the font families differ between them.
 */
package zenvolor.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import zenvolor.ui.design.resources.Res
import zenvolor.ui.design.resources.ibm_plex_mono_medium
import zenvolor.ui.design.resources.ibm_plex_mono_regular
import zenvolor.ui.design.resources.ibm_plex_sans_condensed_medium
import zenvolor.ui.design.resources.ibm_plex_sans_condensed_semibold
import zenvolor.ui.design.resources.ibm_plex_sans_medium
import zenvolor.ui.design.resources.ibm_plex_sans_regular
import zenvolor.ui.design.resources.ibm_plex_sans_semibold

import org.jetbrains.compose.resources.Font

/**
 * Maps each bundled resource to the weight the builder will request from this family; the styles
 * below ask it for Normal and SemiBold.
 */
@Composable
private fun plexSans(): FontFamily = FontFamily(
    Font(Res.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(Res.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(Res.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

/**
 * No Normal weight is registered here; the label style, which is the only style using this family,
 * asks for Medium.
 */
@Composable
private fun plexSansCondensed(): FontFamily = FontFamily(
    Font(Res.font.ibm_plex_sans_condensed_medium, FontWeight.Medium),
    Font(Res.font.ibm_plex_sans_condensed_semibold, FontWeight.SemiBold),
)

/**
 * Both mono styles, the readout and the code display, request Medium from this family.
 */
@Composable
private fun plexMono(): FontFamily = FontFamily(
    Font(Res.font.ibm_plex_mono_regular, FontWeight.Normal),
    Font(Res.font.ibm_plex_mono_medium, FontWeight.Medium),
)

/**
 * A scale of 1.25 gives body text 20sp on 30sp lines, and display text 40sp on 50sp lines.
 */
@Composable
fun zenvoLorTypography(scale: Float = 1.0f): ZenvoLorTypography {
    // These helpers call the composable Font from compose resources, so they run here and not
    // inside the remember lambda, which is not a composable context.
    val sans = plexSans()
    val condensed = plexSansCondensed()
    val mono = plexMono()
    // Including the families as keys means a new family instance yields a fresh typography instead
    // of a stale cached one.
    return remember(scale, sans, condensed, mono) {
        buildZenvoLorTypography(scale, sans, condensed, mono)
    }
}

/** Typography with platform fonts, usable outside composition. */
fun zenvoLorTypographyDefault(scale: Float = 1.0f): ZenvoLorTypography =
    buildZenvoLorTypography(
        scale = scale,
        sans = FontFamily.SansSerif,
        condensed = FontFamily.SansSerif,
        mono = FontFamily.Monospace,
    )

/**
 * Every size, line height and letter spacing is its base value times the scale; label spacing at
 * scale 1.5 is 0.6 × 1.5 = 0.9sp.
 */
private fun buildZenvoLorTypography(
    scale: Float,
    sans: FontFamily,
    condensed: FontFamily,
    mono: FontFamily,
): ZenvoLorTypography {
    val s = scale
    return ZenvoLorTypography(
        display = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.SemiBold,
            fontSize = (32 * s).sp,
            lineHeight = (40 * s).sp,
        ),
        h1 = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.SemiBold,
            fontSize = (24 * s).sp,
            lineHeight = (32 * s).sp,
        ),
        h2 = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.SemiBold,
            fontSize = (18 * s).sp,
            lineHeight = (24 * s).sp,
        ),
        body = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Normal,
            fontSize = (16 * s).sp,
            lineHeight = (24 * s).sp,
        ),
        small = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Normal,
            fontSize = (14 * s).sp,
            lineHeight = (20 * s).sp,
        ),
        label = TextStyle(
            fontFamily = condensed,
            fontWeight = FontWeight.Medium,
            fontSize = (12 * s).sp,
            lineHeight = (16 * s).sp,
            letterSpacing = (0.6f * s).sp,
        ),
        pidReadout = TextStyle(
            fontFamily = mono,
            fontWeight = FontWeight.Medium,
            fontSize = (48 * s).sp,
            lineHeight = (56 * s).sp,
        ),
        dtcCode = TextStyle(
            fontFamily = mono,
            fontWeight = FontWeight.Medium,
            fontSize = (20 * s).sp,
            lineHeight = (28 * s).sp,
        ),
    )
}
