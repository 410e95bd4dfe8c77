/*
 * Scan path display state: summary line, layer rows and optional warning text.
 */
package zenvolor.ui.modules

data class DiagnosticScanPathUi(
    val summary: String,
    val layers: List<DiagnosticLayerUiState>,
    val warning: String? = null
)
