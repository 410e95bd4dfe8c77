/*
 * Asks the view model to report clearing unavailable for one module state.
 */
package zenvolor

import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel

suspend fun showClearUnavailable(model: ModulesViewModel, state: ModuleUiState) {
    model.showClearUnavailable(state)
}
