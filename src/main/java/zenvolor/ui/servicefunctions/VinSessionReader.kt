package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.diagnostics.DiagnosticSession

import zenvolor.bt.ObdTransportDiagnosticBridge
import zenvolor.diagnostic.DiagnosticDispatchContinuation
import zenvolor.diagnostic.DiagnosticDispatchDeniedException

// Reads the VIN from the session. A dispatch denial is rethrown;
// any other failure yields null.
internal class VinSessionReader(
    private val s: DiagnosticSession,
    private val continuation: DiagnosticDispatchContinuation,
) {
    suspend operator fun invoke(): DiagnosticSession.VinReadResult? {
        // Bridged transports skip the dispatch check here.
        val isBridge = s.adapter.transport is ObdTransportDiagnosticBridge
        // The check runs before the read is attempted.
        if (!isBridge) continuation.checkBeforeAttempt()
        // Rethrowing inside onFailure escapes the chain, so only a dispatch denial gets past
        // getOrNull.
        return runCatching { s.readVinDetailed() }
            .onFailure { throwable ->
                if (throwable is DiagnosticDispatchDeniedException) throw throwable
            }
            .getOrNull()
    }
}
