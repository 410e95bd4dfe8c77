package zenvolor.bt

import zenvolor.obd.ObdTransport
import kotlin.jvm.internal.Ref

// Performs the VIN read on the borrowed transport and stores the outcome in result.
internal class ResolveVinAttemptRead(
    private val sessionId: Long,
    private val result: Ref.ObjectRef<ConnectionStateRepository.VinReadOutcome?>,
    private val repository: ConnectionStateRepository
) {
    suspend operator fun invoke(borrow: ActiveDiagnosticBorrow) {
        // A borrow from another connection session is skipped.
        if (borrow.connectionSessionId != sessionId) {
            // result is left unchanged, so a foreign borrow never supplies this session's outcome.
            return
        }
        // Overwrites whatever result held before.
        result.element = repository.performVinRead(borrow.transport)
    }
}
