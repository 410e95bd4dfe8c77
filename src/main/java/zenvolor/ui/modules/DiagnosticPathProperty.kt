/*
 * Reference to ModulesPublicationUiState::diagnosticPath, so callers can read that member from any
 * state.
 */
package zenvolor.ui.modules

internal val diagnosticPathProperty = ModulesPublicationUiState::diagnosticPath
