/*
 * Raw-capable form of the borrowed-transport wrapper. Every transport member forwards directly to
 * the delegate without logging. The ownership-evidence and ambiguous-write sink methods each call
 * one of the three constructor callbacks. ownershipDelegate returns the same delegate object, so
 * whoever holds this wrapper can reach the transport underneath.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.ObdTransport
import zenvolor.obd.RawObdTransport

internal class OwnershipAwareBorrowRawTransport(
    private val delegate: ObdTransport,
    private val onOwnershipEvidenceRejected: () -> Unit,
    private val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit,
    private val onAmbiguousOutcome: () -> Unit,
) : RawObdTransport,
    OwnershipEvidenceLifecycleSink,
    ConnectionStateRepository.OwnershipAwareBorrowTransport,
    AmbiguousDiagnosticOutcomeSink {
    override val ownershipDelegate: ObdTransport = delegate

    override fun transact(command: String, timeoutMs: Long): String {
        return delegate.transact(command, timeoutMs)
    }

    /**
     * Unlike the plain overload, the authorized transact, writeRaw, readRawUntilPrompt and
     * hasPendingPrompt cast the delegate to RawObdTransport on each use. A plain ObdTransport
     * delegate therefore works until one of these is called and then throws ClassCastException.
     */
    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        return (delegate as RawObdTransport).transact(command, timeoutMs, authorization)
    }

    override fun writeRaw(command: String, timeoutMs: Long) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs)
    }

    override fun writeRaw(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs, authorization)
    }

    override fun readRawUntilPrompt(timeoutMs: Long): String {
        return (delegate as RawObdTransport).readRawUntilPrompt(timeoutMs)
    }

    override val hasPendingPrompt: Boolean
        get() = (delegate as RawObdTransport).hasPendingPrompt

    override fun rejectOwnershipEvidence() = onOwnershipEvidenceRejected()

    /**
     * The authorization is handed to the callback as received, and this class keeps no reference
     * to it.
     */
    override fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization) {
        onOwnershipEvidenceAuthorization(authorization)
    }

    override fun invalidateAfterAmbiguousWrite() = onAmbiguousOutcome()

    override fun close() {
        delegate.close()
    }
}
