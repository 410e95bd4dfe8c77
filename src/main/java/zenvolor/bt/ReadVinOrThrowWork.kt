package zenvolor.bt

import zenvolor.diagnostic.DiagnosticDispatchContinuation
import zenvolor.obd.Mode09VinReader
import zenvolor.obd.ObdTransport
import kotlin.coroutines.coroutineContext

// Mode 09 VIN read on the repository's VIN-read log; a dispatch continuation in the context, if
// present, is checked before the attempt.
internal class ReadVinOrThrowWork(
    private val activeTransport: ObdTransport,
    private val repository: ConnectionStateRepository
) {
    suspend operator fun invoke(): Mode09VinReader.ReadResult {
        // Checked before any transport traffic, so if the continuation's check throws, no VIN
        // request is sent.
        coroutineContext[DiagnosticDispatchContinuation.Key]?.checkBeforeAttempt()
        return Mode09VinReader.readDetailed(activeTransport, repository.vinReadLog)
    }
}
