/*
 * Passes a borrowed link transport's traffic straight to the delegate with no exchange logging.
 * The ownership-evidence and ambiguous-write notifications are turned into the three callbacks
 * supplied by the creator. ownershipDelegate, required by
 * ConnectionStateRepository.OwnershipAwareBorrowTransport, returns the wrapped transport itself.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport

internal class OwnershipAwareBorrowLinkTransport(
    private val delegate: ObdTransport,
    private val onOwnershipEvidenceRejected: () -> Unit,
    private val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit,
    private val onAmbiguousOutcome: () -> Unit,
) : NativeLinkTransport,
    OwnershipEvidenceLifecycleSink,
    ConnectionStateRepository.OwnershipAwareBorrowTransport,
    AmbiguousDiagnosticOutcomeSink {
    /**
     * Requires a NativeLinkTransport delegate, because any other type fails with
     * ClassCastException during construction.
     */
    override val link = (delegate as NativeLinkTransport).link
    override val ownershipDelegate: ObdTransport = delegate

    override fun transact(command: String, timeoutMs: Long): String {
        return delegate.transact(command, timeoutMs)
    }

    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        return delegate.transact(command, timeoutMs, authorization)
    }

    override fun rejectOwnershipEvidence() = onOwnershipEvidenceRejected()

    override fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization) {
        onOwnershipEvidenceAuthorization(authorization)
    }

    /**
     * Each sink method only invokes its callback, so what happens next is decided entirely by
     * whoever built this wrapper.
     */
    override fun invalidateAfterAmbiguousWrite() = onAmbiguousOutcome()

    override fun close() {
        delegate.close()
    }
}
