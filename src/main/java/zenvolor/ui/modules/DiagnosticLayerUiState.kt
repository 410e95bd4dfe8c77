/*
 * Display row for one diagnostic layer, built by diagnosticScanPathUi from a layer result.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.LayerOutcomeStatus

data class DiagnosticLayerUiState(
    val id: String,
    val label: String,
    val status: LayerOutcomeStatus,
    val statusLabel: String,
    val completedModuleIds: List<String> = emptyList()
)
