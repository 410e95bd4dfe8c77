package zenvolor.drive

import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Each record call hands publish an action on a session; the sink holds no session itself and adds
 * nothing when publish runs no action.
 */
internal class RecordingObservationSink(
    private val publish: ((DriveLogSession) -> Unit) -> Unit,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RecordingObservationSink>

    fun recordRawScan(
        request: String,
        response: String?,
        success: Boolean,
        source: String,
        error: String?,
    ) {
        /**
         * The timestamp is read when publish runs this action, not when recordRawScan is called.
         */
        publish { session ->
            session.recordRawScan(
                DriveLogRawExchange(
                    observedAtMs = System.currentTimeMillis(),
                    request = request,
                    response = response,
                    responseSuccess = success,
                    dataSource = source,
                    failureReason = error,
                ),
            )
        }
    }

    fun recordEvidence(record: DriveLogEvidenceRecord) {
        publish { session -> session.recordEvidence(record) }
    }

    fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot) {
        publish { session -> session.recordModuleScan(snapshot) }
    }

    /**
     * Here the timestamp is taken at call time, before publish runs.
     */
    fun recordDiagnosticScanLogEntry(entry: DiagnosticScanLogEntry) {
        recordEvidence(
            DriveLogEvidenceRecord(
                recordId = "oem_diagnostic_scan_log",
                scanId = "oem-scan-log-${entry.scanId}",
                observedAtMs = System.currentTimeMillis(),
                kind = "MODULE_SCAN",
                meaning = "oem_diagnostic_snapshot",
                completeness = "RECORDED",
                oemScanLog = entry,
            ),
        )
    }
}
