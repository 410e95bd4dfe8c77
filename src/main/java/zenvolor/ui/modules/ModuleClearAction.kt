/*
 * Builds a suspend function that clears one vehicle module over UDS through the session's ELM327
 * adapter. Each call begins a new "module-clear" operation and wraps the adapter in a fresh
 * channel tagged with the connection and drive session ids. It also creates a scanner that uses
 * the language read at that moment. The scanner reads its generation lazily from the session's
 * connectionSessionId.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.i18n.AppLanguage
import com.welrivex.dashobd.uds.UdsClearResult
import com.welrivex.dashobd.uds.UdsTransactionObserver
import com.welrivex.dashobd.uds.UniversalUdsScanner
import com.welrivex.dashobd.vehicle.VehicleModule

import zenvolor.diagnostic.DiagnosticEvidenceRecorder

/** Creates the UDS clear action for a module in the active diagnostic session. */
internal fun createModuleClearAction(
    evidenceRecorder: DiagnosticEvidenceRecorder,
    connectionSessionId: () -> String,
    driveSessionId: () -> String?,
    beginOperation: (String) -> String,
    languageProvider: () -> AppLanguage,
    udsTransactionObserver: UdsTransactionObserver
): suspend (
    DiagnosticSession,
    VehicleModule,
    List<String>
) -> UdsClearResult = { session, module, protocolTokens ->
    val channel = UdsElm327Channel(
        adapter = session.adapter,
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = beginOperation("module-clear")
    )
    val scanner = UniversalUdsScanner(
        channel = channel,
        language = languageProvider(),
        generation = { session.connectionSessionId },
        transactionObserver = udsTransactionObserver
    )
    try {
        // The clear result becomes the lambda's return value, and a thrown exception still
        // propagates once the finally block has run.
        scanner.clearModule(module, protocolTokens)
    } finally {
        // Restore the OBD defaults whether or not the clear succeeded.
        scanner.restoreObdDefaults()
    }
}
