package zenvolor.ui.settings

/**
 * A named quick-setup preset and the commands of its rows.
 */
data class QuickSetupPreset(val name: String, val rowCommands: List<String>)

/**
 * The quick-setup presets offered by name (DashboardPidRowConfigurationHost.selectBasicPreset).
 * No file names a preset or its rows, so none is offered.
 */
val quickSetupPresets: List<QuickSetupPreset> = emptyList()
