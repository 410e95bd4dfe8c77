/*
 * Adapts model.bmwEdiabasUnavailableState into a Function1, so it can be passed wherever a
 * ModuleUiState transform is expected.
 */
package zenvolor.ui.modules

private class ClearAllUnavailableStateMapper(
    private val model: ModulesViewModel,
) : Function1<ModuleUiState, ModuleUiState> {
    override fun invoke(state: ModuleUiState): ModuleUiState = model.bmwEdiabasUnavailableState(state)
}
