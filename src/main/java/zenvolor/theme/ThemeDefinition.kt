/*
 * Describes one selectable theme; every field except id and name has a default.
 */
package zenvolor.theme

data class ThemeDefinition(
    val id: String,
    val name: String,
    val isPremium: Boolean = false,
    val primaryColorHex: String = "#FFFFFF",
    val accentColorHex: String = "#FFFFFF",
    val backgroundColorHex: String = "#000000",
    val surfaceColorHex: String = "#111111",
    val description: String = "",
)
