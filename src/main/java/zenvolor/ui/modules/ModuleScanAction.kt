/*
 * Builds a suspend function that scans a list of vehicle modules over UDS through the session's
 * ELM327 adapter and returns the scan report. Each call makes a new channel and scanner and reads
 * the language once. The operation id comes from operationOverride when it holds a value, and only
 * otherwise is a new "module-scan" operation begun. The channel also carries the session's
 * physical write authorization.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.i18n.AppLanguage
import com.welrivex.dashobd.uds.UdsScanReport
import com.welrivex.dashobd.uds.UdsTransactionObserver
import com.welrivex.dashobd.uds.UniversalUdsScanner
import com.welrivex.dashobd.vehicle.VehicleModule

import zenvolor.diagnostic.DiagnosticEvidenceRecorder

import java.util.concurrent.atomic.AtomicReference

/** Creates the UDS module scan action for the active diagnostic session. */
fun createModuleScanAction(
    evidenceRecorder: DiagnosticEvidenceRecorder,
    connectionSessionId: () -> String,
    driveSessionId: () -> String?,
    operationOverride: AtomicReference<String?>,
    beginOperation: (String) -> String,
    languageProvider: () -> AppLanguage,
    udsTransactionObserver: UdsTransactionObserver
): suspend (
    DiagnosticSession,
    List<VehicleModule>,
    List<String>
) -> UdsScanReport = { session, modules, protocolTokens ->
    val channel = UdsElm327Channel(
        adapter = session.adapter,
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = operationOverride.get() ?: beginOperation("module-scan"),
        physicalWriteAuthorization = session.physicalWriteAuthorization
    )
    val scanner = UniversalUdsScanner(
        channel = channel,
        language = languageProvider(),
        generation = { session.connectionSessionId },
        transactionObserver = udsTransactionObserver
    )
    try {
        // protocolTokens are handed to the scanner as its ELM setup commands.
        scanner.scanModules(
            modules = modules,
            elmSetup = protocolTokens
        )
    } finally {
        // Runs whether the scan returned or threw, before the report is returned or the exception
        // propagates.
        scanner.restoreObdDefaults()
    }
}
