/*
 * Turns a recording sink into a plain function that hands each evidence record to the sink's
 * recordEvidence.
 */
package zenvolor.ui.modules

import zenvolor.drive.DriveLogEvidenceRecord
import zenvolor.drive.RecordingObservationSink

internal fun recordLayeredEvidence(sink: RecordingObservationSink): (DriveLogEvidenceRecord) -> Unit =
    sink::recordEvidence
