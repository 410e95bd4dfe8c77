/*
 * Wraps an ObdTransport so that commands and close pass straight through to the delegate, while
 * ownership and ambiguous-write signals run callbacks supplied by the creator. The wrapper keeps
 * no state beyond the delegate and the three callbacks, so each signal runs its callback once per
 * call.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.ObdTransport

internal class OwnershipBorrowTransport(
    private val delegate: ObdTransport,
    private val onOwnershipEvidenceRejected: () -> Unit,
    private val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit,
    private val onAmbiguousOutcome: () -> Unit
) : ObdTransport, OwnershipEvidenceLifecycleSink, ConnectionStateRepository.OwnershipAwareBorrowTransport,
    AmbiguousDiagnosticOutcomeSink {

    /**
     * Returns the wrapped transport itself rather than this wrapper, so callers can reach the
     * underlying connection directly.
     */
    override val ownershipDelegate: ObdTransport get() = delegate

    override fun rejectOwnershipEvidence() {
        onOwnershipEvidenceRejected()
    }

    override fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization) {
        onOwnershipEvidenceAuthorization(authorization)
    }

    override fun invalidateAfterAmbiguousWrite() {
        onAmbiguousOutcome()
    }

    /**
     * Unauthorized and authorized commands both reach the delegate unchanged, with the same
     * timeout.
     */
    override fun transact(command: String, timeoutMs: Long): String = delegate.transact(command, timeoutMs)

    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization): String =
        delegate.transact(command, timeoutMs, authorization)

    override fun close() = delegate.close()
}
