/*
 * This coroutine-context element turns recording observations into actions on a DriveLogSession.
 * Each record method wraps its data in a lambda and hands it to publish, which decides when that
 * lambda runs and on which session, if any.
 */
package zenvolor.drive

import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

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
         * The timestamp is read inside the lambda, so it reflects when publish runs it, not when
         * this method was called.
         */
        publish { session ->
            session.recordRawScan(
                DriveLogRawExchange(
                    timestampMs = System.currentTimeMillis(),
                    request = request,
                    response = response,
                    success = success,
                    source = source,
                    error = error,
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
     * This wraps an OEM scan log entry as an evidence record whose callId comes from scanId, so
     * scanId 7 gives oem-scan-log-7.
     */
    fun recordDiagnosticScanLogEntry(entry: DiagnosticScanLogEntry) {
        recordEvidence(
            DriveLogEvidenceRecord(
                recordType = "oem_diagnostic_scan_log",
                callId = "oem-scan-log-${entry.scanId}",
                timestampMs = System.currentTimeMillis(),
                phase = "MODULE_SCAN",
                source = "oem_diagnostic_snapshot",
                outcome = "RECORDED",
                scanLogEntry = entry,
            ),
        )
    }
}
