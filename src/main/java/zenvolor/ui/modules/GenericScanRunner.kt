/*
 * Runs a generic OBD-II scan through a UDS/ELM327 channel tied to the evidence recorder and the
 * current connection and drive session ids.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.obd.GenericObd2Scanner
import com.welrivex.dashobd.obd.GenericScanResult
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import java.util.concurrent.atomic.AtomicReference

internal suspend fun runGenericScan(
    session: DiagnosticSession,
    evidenceRecorder: DiagnosticEvidenceRecorder,
    connectionSessionId: () -> String,
    driveSessionId: () -> String,
    operationOverride: AtomicReference<String?>,
    beginOperation: (String) -> String,
): GenericScanResult {
    // Uses the override operation id if present, else begins a "generic-scan" operation; no
    // physical write authorization is passed to this channel.
    val channel = UdsElm327Channel(
        adapter = session.adapter,
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = operationOverride.get() ?: beginOperation("generic-scan")
    )
    return GenericObd2Scanner(channel).scan()
}
