/*
 * Function object that maps a module state to the view model's EDIABAS-unavailable version of that
 * state.
 */
package zenvolor.ui.modules

private class UnavailableStateMapper(
    private val viewModel: ModulesViewModel,
) : (ModuleUiState) -> ModuleUiState {
    override fun invoke(state: ModuleUiState): ModuleUiState =
        viewModel.bmwEdiabasUnavailableState(state)
}
