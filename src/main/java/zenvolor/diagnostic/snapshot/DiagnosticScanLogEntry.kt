package zenvolor.diagnostic.snapshot

import zenvolor.diagnostic.LayeredScanEvidence
import kotlinx.serialization.Serializable

/** Serializable log entry for one diagnostic scan. */
@Serializable
data class DiagnosticScanLogEntry(
    val scanId: String,
    val scanContext: DiagnosticScanContext,
    val perLayerEvidence: List<LayeredScanEvidence>,
    val modules: List<OemModuleSummary>,
    val dtcCodes: List<String>,
    val liveFields: List<LiveFieldSnapshot>,
)
