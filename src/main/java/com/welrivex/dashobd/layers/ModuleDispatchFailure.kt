/*
 * Lists the ways a module dispatch can fail as one sealed hierarchy, so a `when` over
 * ModuleDispatchFailure must handle every case. Eight cases also implement LedgerRecordable, while
 * LedgerClosed, NoBoundPhysicalTransport and GenerationMismatch implement only the outer
 * interface. Each case is a data class, so two failures with equal fields compare equal.
 */
package com.welrivex.dashobd.layers

sealed interface ModuleDispatchFailure {
    /**
     * Because this interface is sealed, a `when` over LedgerRecordable alone is exhaustive over
     * its eight cases and leaves out the other three.
     */
    sealed interface LedgerRecordable : ModuleDispatchFailure

    data class TerminalizeBeforeClaim(
        val key: PhysicalDispatchAdmissionKey
    ) : LedgerRecordable

    data class DispatchAlreadyTerminalized(
        val dispatchId: String
    ) : LedgerRecordable

    data class DuplicatePhysicalWork(
        val key: PhysicalDispatchAdmissionKey,
        val claimCount: Int
    ) : LedgerRecordable

    data class MissingOwnedWork(
        val key: PhysicalDispatchAdmissionKey,
        val providerId: DiagnosticProviderId
    ) : LedgerRecordable

    data class StaleGeneration(
        val expected: Long,
        val observed: Long,
        val dispatchId: String
    ) : LedgerRecordable

    data class LedgerClosed(
        val key: PhysicalDispatchAdmissionKey
    ) : ModuleDispatchFailure

    data class NoBoundPhysicalTransport(
        val operationId: DiagnosticProviderOperationId
    ) : ModuleDispatchFailure

    data class PhysicalTransportAlreadyBound(
        val physicalGeneration: Long
    ) : LedgerRecordable

    data class InvalidPhysicalAddress(
        val operationId: DiagnosticProviderOperationId,
        val reason: InvalidAddressReason
    ) : LedgerRecordable

    data class InvalidTerminalCombination(
        val terminalEvidenceId: String,
        val reason: InvalidTerminalCombinationReason
    ) : LedgerRecordable

    /**
     * Unlike StaleGeneration, this case carries no dispatchId and is not LedgerRecordable.
     */
    data class GenerationMismatch(
        val expected: Long,
        val observed: Long
    ) : ModuleDispatchFailure
}
