/*
 * Reference to ModulesPublicationUiState::diagnosticSnapshot, so callers can read that member from
 * any state.
 */
package zenvolor.ui.modules

internal val lastDiagnosticSnapshotProperty = ModulesPublicationUiState::diagnosticSnapshot
