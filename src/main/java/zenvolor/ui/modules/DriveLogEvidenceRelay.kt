/*
 * Adapts a RecordingObservationSink into a plain callback, so each DriveLogEvidenceRecord passed
 * in is forwarded to recordEvidence.
 */
package zenvolor.ui.modules

import zenvolor.drive.DriveLogEvidenceRecord
import zenvolor.drive.RecordingObservationSink

internal class DriveLogEvidenceRelay(
    private val sink: RecordingObservationSink,
) : (DriveLogEvidenceRecord) -> Unit {
    override fun invoke(record: DriveLogEvidenceRecord) {
        sink.recordEvidence(record)
    }
}
