/*
 * Adapts a RecordingObservationSink into a Function1, so each DriveLogEvidenceRecord passed to it
 * is forwarded to sink.recordEvidence.
 */
package zenvolor.ui.modules

import zenvolor.drive.DriveLogEvidenceRecord
import zenvolor.drive.RecordingObservationSink

private class ModulesViewModelRunScanRecordLayeredEvidence(
    private val sink: RecordingObservationSink,
) : Function1<DriveLogEvidenceRecord, Unit> {
    override fun invoke(record: DriveLogEvidenceRecord) = sink.recordEvidence(record)
}
