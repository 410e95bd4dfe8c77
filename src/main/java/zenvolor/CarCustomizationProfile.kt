package zenvolor

import zenvolor.ui.state.UiPreferences

/**
 * Pairs a profile name with UI preferences and a list of row commands.
 */
data class CarCustomizationProfile(
    val name: String,
    val uiPreferences: UiPreferences,
    val rowCommands: List<String>,
)
