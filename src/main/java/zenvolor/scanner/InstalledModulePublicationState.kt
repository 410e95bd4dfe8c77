package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import zenvolor.diagnostic.snapshot.OemDiagnosticSnapshot
import zenvolor.drive.DriveLogEvidenceRecord
import zenvolor.report.ModuleScanReportContext
import zenvolor.ui.modules.DiagnosticScanPathUi
import zenvolor.ui.modules.ModuleUiState

/**
 * One immutable projection of the installed-module experience for a single reconciliation generation.
 *
 * When [outcome] is not [InstalledModuleScanOutcome.Reconciled], there was no transport scan
 * to publish; [layerReport], [diagnosticPath], [scanLogEntry] and [diagnosticSnapshot] are null and
 * [reportContext] is derived from the outcome alone.
 */
interface InstalledModulePublicationState {
    /**
     * A fresh id from the factory's supplier on every build. The store checks it together with
     * reference identity.
     */
    val publicationId: String
    /**
     * Equals the expected generation and the connection session id of the inputs it was built
     * from.
     */
    val generation: Long
    val outcome: InstalledModuleScanOutcome
    val modules: List<ModuleUiState>
    val layerReport: DiagnosticScanReport?
    val diagnosticPath: DiagnosticScanPathUi?
    val scanLogEntry: DiagnosticScanLogEntry?
    val diagnosticSnapshot: OemDiagnosticSnapshot?
    val reportContext: ModuleScanReportContext
    /**
     * Keyed by physical module id. Empty when the outcome is not reconciled.
     */
    val tileOperations: Map<PhysicalModuleInstanceId, List<ManifestedModuleOperation>>
    val nonAuthoritativeEvidence: List<DriveLogEvidenceRecord>
}
