package zenvolor.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * IBM Plex Sans for general UI, Plex Sans Condensed for labels,
 * Plex Mono for data/telemetry.
 */
data class ZenvoLorTypography(
    val display: TextStyle,
    val h1: TextStyle,
    val h2: TextStyle,
    val body: TextStyle,
    val small: TextStyle,
    val label: TextStyle,
    val pidReadout: TextStyle,
    val dtcCode: TextStyle,
)
