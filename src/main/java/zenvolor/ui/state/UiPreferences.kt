package zenvolor.ui.state

// Only the first two preferences are set; the rest keep their declared defaults.
val UiPreferencesDefaults = UiPreferences(
    "#D1D5DB",
    "#22C55E"
)

/**
 * Arguments follow ThemePreset's declared order, so swapped colors still compile. Default's first
 * two colors equal the two values passed to UiPreferencesDefaults.
 */
val ThemePresets = listOf(
    ThemePreset("Default", "Silver/Green", "#D1D5DB", "#22C55E", "#D1D5DB", "#D1D5DB", "#22C55E", "#D1D5DB", "[silver, green, silver]"),
    ThemePreset("Hot Ice", "Silver/Red", "#D1D5DB", "#EF4444", "#D1D5DB", "#D1D5DB", "#EF4444", "#EF4444", "[silver, silver, red]"),
    ThemePreset("Limeglass", "Ice/Green", "#F2F4F7", "#22C55E", "#D1D5DB", "#F2F4F7", "#22C55E", "#22C55E", "[silver, ice, green]"),
    ThemePreset("Forge", "Amber/Slate", "#F59E0B", "#94A3B8", "#D1D5DB", "#F59E0B", "#94A3B8", "#94A3B8", "[silver, amber, slate]"),
    ThemePreset("Ice Bloom", "Coral/Ice", "#FB7185", "#E2E8F0", "#D1D5DB", "#FB7185", "#E2E8F0", "#E2E8F0", "[silver, coral, ice]")
)
