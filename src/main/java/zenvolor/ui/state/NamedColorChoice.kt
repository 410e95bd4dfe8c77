/*
 * Pairs a display name with a color given as a hex string.
 */
package zenvolor.ui.state

data class NamedColorChoice(
    val name: String,
    val hex: String
)
