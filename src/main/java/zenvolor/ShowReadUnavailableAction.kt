/*
 * Passes the selected module and its codes to the view model's read-unavailable display.
 */
package zenvolor

import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel

internal suspend fun showReadUnavailableAction(
    model: ModulesViewModel,
    selected: ModuleUiState,
    dtcCodes: List<String>
) {
    model.showReadUnavailable(selected, dtcCodes)
}
