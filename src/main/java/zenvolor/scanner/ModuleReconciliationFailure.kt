/*
 * Declares a closed family of failure values for module reconciliation. Each variant is a data
 * class that holds only the identifiers, counts or wrapped values needed to locate one problem.
 * Because the interface is sealed, its implementations must sit in this module and package. A
 * `when` over it can therefore be exhaustive with no else branch, and adding a variant breaks such
 * expressions until they handle it. Data classes give value equality, so failures with equal
 * fields compare and hash alike.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.DispatchLedgerState
import com.welrivex.dashobd.layers.InvalidAddressReason
import com.welrivex.dashobd.layers.InvalidTerminalCombinationReason
import com.welrivex.dashobd.layers.ModuleDispatchFailure
import com.welrivex.dashobd.layers.ModuleInventoryPresence
import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.ModuleOperationSafety
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.PhysicalDispatchFailureEvidence
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Every variant here is a data class with no methods, so it carries only data and any meaning
 * comes from the code that builds or matches it.
 */
sealed interface ModuleReconciliationFailure {
    /**
     * The generation is a plain Long with no range check, so any value, including a negative one,
     * is accepted.
     */
    data class ScanAlreadyActive(val physicalGeneration: Long) : ModuleReconciliationFailure
    /**
     * Both identifiers are nullable, so this can be built when neither is known, and readers must
     * handle null for each.
     */
    data class TerminalWithoutDispatch(
        val evidenceId: String?,
        val dispatchId: String?
    ) : ModuleReconciliationFailure
    /**
     * fieldPath is required while observationId may be null, so a bad field can still be reported
     * when the observation has no usable id.
     */
    data class InvalidDiscoveryObservation(
        val observationId: String?,
        val fieldPath: String,
        val reason: InvalidDiscoveryReason
    ) : ModuleReconciliationFailure

    /**
     * observationCount is not checked, so nothing here enforces that it is above one.
     */
    data class DuplicateDiscoveryObservation(
        val observationId: String,
        val observationCount: Int
    ) : ModuleReconciliationFailure

    data class UnknownPhysicalModuleReference(
        val evidenceIdentifier: String,
        val address: ValidatedModuleAddress
    ) : ModuleReconciliationFailure

    data class InvalidPresenceForSource(
        val observationId: String,
        val source: ModuleInventorySource,
        val presence: ModuleInventoryPresence
    ) : ModuleReconciliationFailure

    /**
     * Because presences is a Set, repeated equal values are kept once, and equality between two
     * failures ignores the order they were added in.
     */
    data class PresenceConflict(
        val physicalId: PhysicalModuleInstanceId,
        val presences: Set<ModuleInventoryPresence>
    ) : ModuleReconciliationFailure

    data class AmbiguousModuleIdentity(
        val physicalId: PhysicalModuleInstanceId,
        val reportedModuleKeys: Set<String>
    ) : ModuleReconciliationFailure

    data class InvalidPhysicalAddress(
        val observationId: String?,
        val namespace: String?,
        val reasonCode: InvalidAddressReason
    ) : ModuleReconciliationFailure

    data class OperationForAbsentModule(
        val physicalId: PhysicalModuleInstanceId,
        val operationId: DiagnosticProviderOperationId
    ) : ModuleReconciliationFailure

    data class OperationMutabilityConflict(
        val physicalId: PhysicalModuleInstanceId,
        val operationId: DiagnosticProviderOperationId,
        val safeties: Set<ModuleOperationSafety>
    ) : ModuleReconciliationFailure

    /**
     * Nothing here requires the two generations to differ.
     */
    data class GenerationChangedBeforePublication(
        val expectedGeneration: Long,
        val currentGeneration: Long
    ) : ModuleReconciliationFailure

    /**
     * The observed generation may be null, which keeps evidence that reported no generation
     * distinct from evidence that reported a wrong one.
     */
    data class StaleGenerationEvidence(
        val evidenceIdentifier: String?,
        val expectedPhysicalGeneration: Long,
        val observedPhysicalGeneration: Long?
    ) : ModuleReconciliationFailure

    data class InvalidDispatchLedgerState(
        val observed: DispatchLedgerState
    ) : ModuleReconciliationFailure

    data class DuplicateOperationEvidence(
        val dispatchId: String,
        val count: Int
    ) : ModuleReconciliationFailure

    /**
     * The record id is nullable, while the kind and the reason are always present.
     */
    data class DispatchLedgerProjectionMismatch(
        val recordKind: DispatchLedgerProjectionRecordKind,
        val recordId: String?,
        val reason: DispatchLedgerProjectionMismatchReason
    ) : ModuleReconciliationFailure

    data class DuplicatePhysicalWork(
        val key: PhysicalDispatchAdmissionKey,
        val count: Int
    ) : ModuleReconciliationFailure

    data class InvalidDispatchFailureEvidence(
        val evidenceId: String?,
        val fieldPath: String
    ) : ModuleReconciliationFailure

    data class DuplicateTerminalEvidence(
        val dispatchId: String,
        val count: Int
    ) : ModuleReconciliationFailure

    data class ConflictingTerminalEvidence(
        val physicalId: PhysicalModuleInstanceId,
        val operationId: DiagnosticProviderOperationId,
        val outcomes: Set<ModuleTerminalEvidenceKind>
    ) : ModuleReconciliationFailure

    data class TerminalDispatchMismatch(
        val evidenceId: String,
        val dispatchId: String,
        val mismatchedFields: Set<TerminalDispatchLinkField>
    ) : ModuleReconciliationFailure

    data class InvalidTerminalEvidenceCombination(
        val evidenceId: String?,
        val reason: InvalidTerminalCombinationReason
    ) : ModuleReconciliationFailure

    /**
     * Equality and hashing here come from the wrapped evidence's own equals and hashCode.
     */
    data class DispatchLedgerReportedFailure(
        val evidence: PhysicalDispatchFailureEvidence
    ) : ModuleReconciliationFailure

    /**
     * The admission failure is wrapped unchanged, so readers must unwrap it to see its detail.
     */
    data class DispatchAdmissionFailure(
        val failure: ModuleDispatchFailure
    ) : ModuleReconciliationFailure
}
