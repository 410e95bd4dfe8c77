/*
 * Delegates each ModuleUiState to bmwEdiabasUnavailableState and returns the view model's result
 * as the new state.
 */
package zenvolor.ui.modules

internal class RunClearStateMapper(
    private val viewModel: ModulesViewModel,
) : (ModuleUiState) -> ModuleUiState {
    override fun invoke(state: ModuleUiState): ModuleUiState = viewModel.bmwEdiabasUnavailableState(state)
}
