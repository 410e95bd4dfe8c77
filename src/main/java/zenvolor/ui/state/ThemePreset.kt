/*
 * A named theme with its label, the hex colors for text, graph, rows, brackets and its color pair,
 * and a preview label.
 */
package zenvolor.ui.state

data class ThemePreset(
    val name: String,
    val colorPairLabel: String,
    val textColorHex: String,
    val graphColorHex: String,
    val rowNameColorHex: String,
    val pairFirstColorHex: String,
    val pairSecondColorHex: String,
    val rowBracketColorHex: String,
    val rowPreviewLabel: String
)
