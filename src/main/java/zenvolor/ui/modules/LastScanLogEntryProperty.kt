/*
 * Reference to ModulesPublicationUiState::scanLogEntry, so callers can read that member from any
 * state.
 */
package zenvolor.ui.modules

internal val lastScanLogEntryProperty = ModulesPublicationUiState::scanLogEntry
