/*
 * Wraps a dispatch admission ledger with one fixed transport and write authorization. Only prepare
 * passes them on; the other calls reach the ledger without them, and the generation is read live
 * from the ledger.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/**
 * Binds physical dispatch requests to the transport and generation authority
 * they were created with.
 */
class BoundPhysicalDispatchRequests internal constructor(
    private val ledger: PhysicalDispatchAdmissionLedger,
    private val transport: DiagnosticTransport,
    private val generationAuthorization: PhysicalWriteAuthorization,
) {
    internal val physicalGeneration: Long
        get() = ledger.physicalGeneration

    /**
     * Every claim prepared here uses the transport and authorization given at construction, never
     * ones chosen by the caller.
     */
    internal fun prepare(providerId: DiagnosticProviderId, ownedWork: OwnershipWorkItem): PhysicalDispatchClaimResult =
        ledger.prepareBound(providerId, ownedWork, transport, generationAuthorization)

    internal fun rejectMissingOwnedWork(
        providerId: DiagnosticProviderId,
        ownedWork: OwnershipWorkItem,
    ): PhysicalDispatchClaimResult = ledger.rejectMissingOwnedWork(providerId, ownedWork)

    /**
     * Reports the caller's expected generation against the ledger's current one, for example
     * expected 3 while the ledger holds 4.
     */
    internal fun rejectGenerationMismatch(expected: Long): PhysicalDispatchClaimResult =
        PhysicalDispatchClaimResult.Rejected(
            ModuleDispatchFailure.GenerationMismatch(expected, ledger.physicalGeneration),
        )

    internal fun recordNonDispatch(
        providerId: DiagnosticProviderId,
        ownedWork: OwnershipWorkItem,
        reason: NonDispatchReason,
    ): Boolean = ledger.recordNonDispatch(providerId, ownedWork, reason)
}
