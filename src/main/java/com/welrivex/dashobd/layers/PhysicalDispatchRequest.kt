/*
 * Wraps one admitted physical dispatch and routes every write and read through the shared
 * admission ledger, which holds the claim state for this request. The first frame goes through
 * writeFirstDiagnosticFrame, which claims, writes, and then either completes or fails the
 * first-frame entry. Continuation frames and reads each ask the ledger to check the request first.
 * terminalize and rejectStaleGeneration hand the request back to the ledger, and belongsTo
 * confirms which ledger, transport and authorization built it.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationTransport
import com.welrivex.dashobd.connection.writeWithPhysicalAuthorization

class PhysicalDispatchRequest internal constructor(
    private val ledger: PhysicalDispatchAdmissionLedger,
    val key: PhysicalDispatchAdmissionKey,
    val providerId: String,
    private val ownedWork: OwnershipWorkItem,
    private val transport: DiagnosticTransport,
    private val generationAuthorization: PhysicalWriteAuthorization
) {
    suspend fun writeFirstDiagnosticFrame(payload: ByteArray) {
        // The payload is copied first so that changes the caller makes to it during the suspended
        // write cannot alter the bytes that are sent.
        val bytes = payload.copyOf()
        // The authorization is fetched before the first frame is claimed; an error from either of
        // these two calls propagates without failFirstFrame being called.
        val physicalAuthorization = ledger.firstFrameInFlightAuthorization(this, generationAuthorization)
        ledger.claimFirstFrame(this)
        try {
            generationAuthorization.authorizePhysicalWrite()
            ledger.enterTransportCallback(this)
            // A PhysicalWriteAuthorizationTransport receives the ledger-issued authorization along
            // with the bytes; any other transport gets a plain write.
            when (val exposed = transport) {
                is PhysicalWriteAuthorizationTransport -> exposed.writeAuthorized(bytes, physicalAuthorization)
                else -> exposed.write(bytes)
            }
        } catch (exception: Throwable) {
            // Any failure from authorizing, entering the callback or writing marks the first frame
            // as failed in the ledger before the error, including cancellation, is rethrown.
            ledger.failFirstFrame(this)
            throw exception
        }
        // Completion sits in its own try block so that a failure here is also recorded through
        // failFirstFrame.
        try {
            ledger.completeFirstFrame(this)
        } catch (exception: Throwable) {
            ledger.failFirstFrame(this)
            throw exception
        }
    }

    suspend fun writeContinuationFrame(frame: PhysicalContinuationFrame) {
        val bytes = frame.bytes
        // The ledger checks this request and supplies the authorization that the extension write
        // uses; the frame bytes are passed on without a local copy.
        val physicalAuthorization = ledger.activeRequestAuthorization(this, generationAuthorization)
        transport.writeWithPhysicalAuthorization(bytes, physicalAuthorization)
    }

    suspend fun readResponse(timeoutMs: Long): ByteArray {
        ledger.requireActiveClaim(this)
        // The result is copied so the caller owns an array independent of the one the transport
        // returned.
        return transport.read(timeoutMs).copyOf()
    }

    fun terminalize(
        execution: ModuleOperationExecution,
        semantic: ModuleSemanticOutcome,
        payload: ModuleTerminalPayload
    ): PhysicalTerminalizeResult = ledger.terminalize(this, execution, semantic, payload)

    internal fun rejectStaleGeneration(expected: Long): PhysicalDispatchClaimResult =
        ledger.rejectStaleGeneration(this, expected)

    /**
     * The ledger, transport and authorization are compared by identity, so an equal but distinct
     * instance does not match; the address must also pass canonicalPairMatches and the operation
     * ids must be equal.
     */
    internal fun belongsTo(
        candidateLedger: PhysicalDispatchAdmissionLedger,
        candidateTransport: DiagnosticTransport,
        candidateAuthorization: PhysicalWriteAuthorization
    ): Boolean =
        ledger === candidateLedger &&
            transport === candidateTransport &&
            generationAuthorization === candidateAuthorization &&
            ownedWork.address.canonicalPairMatches(key.address) &&
            ownedWork.operationId == key.operationId
}
