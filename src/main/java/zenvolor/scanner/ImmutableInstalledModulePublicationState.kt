/*
 * Holds one published installed-module scan snapshot as read-only properties built from the
 * constructor arguments. The three collection arguments are copied at construction, so later edits
 * to the caller's lists or map do not show through here. The other arguments are stored as passed
 * references.
 */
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

class ImmutableInstalledModulePublicationState(
    publicationId: String,
    generation: Long,
    outcome: InstalledModuleScanOutcome,
    modules: List<ModuleUiState>,
    layerReport: DiagnosticScanReport?,
    diagnosticPath: DiagnosticScanPathUi?,
    scanLogEntry: DiagnosticScanLogEntry?,
    diagnosticSnapshot: OemDiagnosticSnapshot?,
    reportContext: ModuleScanReportContext,
    tileOperations: Map<PhysicalModuleInstanceId, List<ManifestedModuleOperation>>,
    nonAuthoritativeEvidence: List<DriveLogEvidenceRecord>
) : InstalledModulePublicationState {
    /**
     * Each value from here through reportContext is stored uncopied, so any mutable state inside
     * those objects stays shared with the caller.
     */
    override val publicationId: String = publicationId
    override val generation: Long = generation
    override val outcome: InstalledModuleScanOutcome = outcome
    override val layerReport: DiagnosticScanReport? = layerReport
    override val diagnosticPath: DiagnosticScanPathUi? = diagnosticPath
    override val scanLogEntry: DiagnosticScanLogEntry? = scanLogEntry
    override val diagnosticSnapshot: OemDiagnosticSnapshot? = diagnosticSnapshot
    override val reportContext: ModuleScanReportContext = reportContext
    /**
     * toList makes a new list; the ModuleUiState elements themselves are the same objects.
     */
    override val modules: List<ModuleUiState> = modules.toList()
    override val tileOperations: Map<PhysicalModuleInstanceId, List<ManifestedModuleOperation>> =
        tileOperations.mapValues { it.value.toList() }.toMap()
    override val nonAuthoritativeEvidence: List<DriveLogEvidenceRecord> =
        nonAuthoritativeEvidence.toList()
}
