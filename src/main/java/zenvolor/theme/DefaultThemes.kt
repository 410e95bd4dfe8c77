/*
 * Defines the built-in theme catalog as fixed ThemeDefinition values. It groups them into a free
 * list and a premium list, joins them into one combined list, and looks themes up by id.
 */
package zenvolor.theme

object DefaultThemes {
    /**
     * The only free theme; its four colours equal ThemeDefinition's defaults.
     */
    val Default = ThemeDefinition(
        id = "default",
        name = "Default",
        isPremium = false,
        primaryColorHex = "#FFFFFF",
        accentColorHex = "#FFFFFF",
        backgroundColorHex = "#000000",
        surfaceColorHex = "#111111",
        description = "The standard ZenvoLor dark theme.",
    )

    val Midnight = ThemeDefinition(
        id = "midnight",
        name = "Midnight",
        isPremium = true,
        primaryColorHex = "#E0E0FF",
        accentColorHex = "#5C6BC0",
        backgroundColorHex = "#0A0A1A",
        surfaceColorHex = "#12122A",
        description = "Deep indigo dark theme.",
    )

    val Amber = ThemeDefinition(
        id = "amber",
        name = "Amber",
        isPremium = true,
        primaryColorHex = "#FFD54F",
        accentColorHex = "#FF8F00",
        backgroundColorHex = "#0D0D00",
        surfaceColorHex = "#1A1400",
        description = "Warm amber instrument theme.",
    )

    val Stealth = ThemeDefinition(
        id = "stealth",
        name = "Stealth",
        isPremium = true,
        primaryColorHex = "#B0BEC5",
        accentColorHex = "#546E7A",
        backgroundColorHex = "#050505",
        surfaceColorHex = "#0A0A0A",
        description = "Near-black low-visibility theme.",
    )

    /**
     * These lists must stay below the theme vals, because object properties initialize top to
     * bottom and an earlier reference would read null.
     */
    val allFree: List<ThemeDefinition> = listOf(Default)
    val allPremium: List<ThemeDefinition> = listOf(Midnight, Amber, Stealth)
    /**
     * Free themes come first, so Default is the first entry of all.
     */
    val all: List<ThemeDefinition> = allFree + allPremium

    /**
     * Matches ids exactly and case-sensitively, returning null when nothing matches: "amber" gives
     * Amber, "Amber" gives null.
     */
    fun findById(id: String): ThemeDefinition? = all.firstOrNull { it.id == id }
}
