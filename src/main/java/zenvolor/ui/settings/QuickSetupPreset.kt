package zenvolor.ui.settings

/**
 * A named quick-setup preset and the commands of its rows.
 */
data class QuickSetupPreset(val name: String, val rowCommands: List<String>)
