/*
 * Holds one published state of the modules screen: the module list together with its scan report,
 * scan path, log entry and OEM snapshot, tagged with a publication id and a generation number.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticScanReport
import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import zenvolor.diagnostic.snapshot.OemDiagnosticSnapshot

internal data class ModulesPublicationUiState(
    val publicationId: String?,
    val generation: Long,
    val modules: List<ModuleUiState>,
    val layerReport: DiagnosticScanReport?,
    val diagnosticPath: DiagnosticScanPathUi?,
    val scanLogEntry: DiagnosticScanLogEntry?,
    val diagnosticSnapshot: OemDiagnosticSnapshot?,
) {
    companion object {
        /**
         * Keeps the caller's generation and sets every other field to null or empty.
         */
        fun empty(generation: Long) = ModulesPublicationUiState(
            publicationId = null,
            generation = generation,
            modules = emptyList(),
            layerReport = null,
            diagnosticPath = null,
            scanLogEntry = null,
            diagnosticSnapshot = null,
        )
    }
}
