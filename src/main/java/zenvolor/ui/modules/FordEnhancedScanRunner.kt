/*
 * Runs a Ford enhanced fault scan through one UDS/ELM327 channel and records each module reading
 * as a raw scan observation. The same channel is used by the scanner and by every
 * FordModuleReader, so all reads share one operation id. The scanner's per-module read is wrapped
 * so each reading goes to the observation sink before it is returned. OBD defaults are restored
 * after the scan, whether it finishes or throws.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.ford.FordAdapterCapability
import com.welrivex.dashobd.ford.FordEnhancedScanner
import com.welrivex.dashobd.ford.FordModule
import com.welrivex.dashobd.ford.FordModuleReader
import com.welrivex.dashobd.ford.FordReadStatus
import com.welrivex.dashobd.ford.FordScanReport
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.drive.recordingObservationSink
import java.util.concurrent.atomic.AtomicReference

internal suspend fun runFordEnhancedScan(
    session: DiagnosticSession,
    modules: List<FordModule>,
    capability: FordAdapterCapability,
    readSpecs: List<String>,
    evidenceRecorder: DiagnosticEvidenceRecorder,
    connectionSessionId: () -> String,
    driveSessionId: () -> String,
    operationOverride: AtomicReference<String?>,
    beginOperation: (String) -> String,
): FordScanReport {
    val observationSink = recordingObservationSink()
    // The operation id comes from operationOverride when it is set; otherwise beginOperation
    // starts a new "ford-scan" operation, at most once per call.
    val channel = UdsElm327Channel(
        adapter = session.adapter,
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = operationOverride.get() ?: beginOperation("ford-scan"),
        physicalWriteAuthorization = session.physicalWriteAuthorization,
    )
    val scanner = FordEnhancedScanner(
        channel = channel,
        readModule = { module, specs ->
            val reading = FordModuleReader(channel).read(module, specs)
            runCatching {
                // runCatching swallows any sink failure so the reading is still returned; blank
                // raw text and notes are recorded as null, and both OK and NO_FAULTS count as
                // success.
                observationSink.recordRawScan(
                    request = "${module.requestAddress} ${module.readDtcRequest}",
                    response = reading.raw.takeIf { it.isNotBlank() },
                    success = reading.status == FordReadStatus.OK || reading.status == FordReadStatus.NO_FAULTS,
                    source = "ford-enhanced",
                    error = reading.note.takeIf { it.isNotBlank() },
                )
            }
            reading
        }
    )
    return try {
        scanner.scan(modules, capability, readSpecs)
    } finally {
        // Runs in finally, so the adapter is reset even when scan throws or the coroutine is
        // cancelled.
        scanner.restoreObdDefaults()
    }
}
