/*
 * Receiver lambda that returns the modules list held by a publication state.
 */
package zenvolor.ui.modules

internal val modulesGetter: ModulesPublicationUiState.() -> List<ModuleUiState> = { modules }
