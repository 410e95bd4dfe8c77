/*
 * Pairs a selected module state with its confirmation text and holds no logic.
 */
package zenvolor.ui.modules

data class PendingModuleClear(
    val selected: ModuleUiState,
    val confirmationText: String
)
