package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.InvalidTerminalCombinationReason
import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleAddressValidationResult
import com.welrivex.dashobd.layers.ModuleAddressValidator
import com.welrivex.dashobd.layers.ModuleDispatchFailure
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.ModuleSemanticOutcome
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.NonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.PhysicalDispatchEvidence
import com.welrivex.dashobd.layers.PhysicalDispatchFailureEvidence
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.PhysicalModuleInstanceIdValidationResult
import com.welrivex.dashobd.layers.PhysicalTerminalEvidence
import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import com.welrivex.dashobd.layers.RawModuleDispatchFailureDetail
import com.welrivex.dashobd.layers.RawModuleDtcEvidence
import com.welrivex.dashobd.layers.RawModuleTerminalEvidence
import com.welrivex.dashobd.layers.RawNonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.RawPhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/** Operations registered for the tile of [physicalId]; empty when none are known. */
internal fun InstalledModuleReconciliation.operationsWhenOpened(
    physicalId: PhysicalModuleInstanceId,
): List<ManifestedModuleOperation> = tileOperations[physicalId].orEmpty()

private fun invalidDiscovery(
    observation: RawModuleDiscoveryObservation,
    field: String,
    reason: InvalidDiscoveryReason,
) = ModuleReconciliationFailure.InvalidDiscoveryObservation(
    observation.observationId,
    field,
    reason,
)

private fun validateAddress(
    evidenceId: String,
    raw: RawModuleAddress,
    failures: MutableList<ModuleReconciliationFailure>,
): ValidatedModuleAddress? = when (val validation = ModuleAddressValidator.validate(raw)) {
    is ModuleAddressValidationResult.Valid -> validation.value
    is ModuleAddressValidationResult.Invalid -> {
        // The failure is recorded here and null is returned, so callers must skip the evidence
        // rather than report it again.
        failures += ModuleReconciliationFailure.InvalidPhysicalAddress(
            evidenceId,
            raw.namespace,
            validation.reason,
        )
        null
    }
}

/**
 * An invalid id is dropped without adding a failure, unlike validateAddress.
 */
private fun physicalId(
    generation: Long,
    address: ValidatedModuleAddress,
): PhysicalModuleInstanceId? = when (val validation = ModuleAddressValidator.physicalId(generation, address)) {
    is PhysicalModuleInstanceIdValidationResult.Valid -> validation.value
    is PhysicalModuleInstanceIdValidationResult.Invalid -> null
}

/**
 * Matches the enum name exactly and is case-sensitive; an unknown or null name gives null instead
 * of throwing as valueOf would.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String?): T? =
    value?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } }

private fun providerId(value: String?): DiagnosticProviderId? = value?.takeIf { it.isNotBlank() }?.let(::DiagnosticProviderId)

private fun operationId(value: String?): DiagnosticProviderOperationId? =
    value?.takeIf { it.isNotBlank() && it.length <= 128 }?.let(::DiagnosticProviderOperationId)

/** Why the raw terminal evidence is inconsistent, or null when it is coherent. */
private fun terminalCombination(
    raw: RawModuleTerminalEvidence,
    execution: ModuleOperationExecution?,
    semantic: ModuleSemanticOutcome?,
    outcome: ModuleTerminalEvidenceKind?,
): InvalidTerminalCombinationReason? = when {
    // Checks run in a fixed order and the first failure wins, so a blank evidence id is reported
    // even when every other field is also wrong.
    raw.evidenceId.isNullOrBlank() -> InvalidTerminalCombinationReason.INVALID_EVIDENCE_ID
    execution == null || outcome == null ->
        InvalidTerminalCombinationReason.EXECUTION_OUTCOME_MISMATCH
    // Cancelled executions are rejected before the semantic outcome is looked at, so their
    // semantic value never affects the reason given.
    execution == ModuleOperationExecution.CANCELLED_BEFORE_SEND ||
        execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS ->
        InvalidTerminalCombinationReason.CANCELLATION_IS_NOT_TERMINAL_EVIDENCE
    semantic == null -> InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH
    else -> {
        // COMPLETED must carry one of four real semantic outcomes; every failure execution must
        // carry exactly NONE.
        val validExecutionSemantic = when (execution) {
            ModuleOperationExecution.COMPLETED -> semantic in setOf(
                ModuleSemanticOutcome.IDENTITY_VALID,
                ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
                ModuleSemanticOutcome.DTC_SET_VALID,
                ModuleSemanticOutcome.SEMANTIC_NEGATIVE,
            )
            ModuleOperationExecution.TIMED_OUT,
            ModuleOperationExecution.PARSE_FAILED,
            ModuleOperationExecution.DENIED,
            ModuleOperationExecution.TRANSPORT_FAILED -> semantic == ModuleSemanticOutcome.NONE
            ModuleOperationExecution.CANCELLED_BEFORE_SEND,
            ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS -> false
        }
        // Any pair not listed maps to null, and a null never equals the non-null outcome here, so
        // it reports EXECUTION_OUTCOME_MISMATCH.
        val expectedOutcome = when (execution to semantic) {
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.IDENTITY_VALID ->
                ModuleTerminalEvidenceKind.IDENTITY
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.DTC_SET_VALID ->
                ModuleTerminalEvidenceKind.DTC_SET
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.SEMANTIC_NEGATIVE ->
                ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE
            ModuleOperationExecution.TIMED_OUT to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.TIMEOUT
            ModuleOperationExecution.PARSE_FAILED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.PARSE_FAILURE
            ModuleOperationExecution.DENIED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.DENIED
            ModuleOperationExecution.TRANSPORT_FAILED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.TRANSPORT_FAILURE
            else -> null
        }
        val observedReason = raw.reasonCode
        // IDENTITY and DTC_SET require no reason code at all; each failure kind accepts only its
        // own fixed code, and TIMEOUT accepts either of two.
        val expectedReason = when (outcome) {
            ModuleTerminalEvidenceKind.IDENTITY,
            ModuleTerminalEvidenceKind.DTC_SET -> observedReason == null
            ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE -> observedReason == "SEMANTIC_NEGATIVE"
            ModuleTerminalEvidenceKind.TIMEOUT -> observedReason == "TRANSIENT_TIMEOUT" ||
                observedReason == "TIMEOUT_RETRY_EXHAUSTED"
            ModuleTerminalEvidenceKind.PARSE_FAILURE -> observedReason == "PARSER_FAILURE"
            ModuleTerminalEvidenceKind.DENIED -> observedReason == "ACCESS_DENIED"
            ModuleTerminalEvidenceKind.TRANSPORT_FAILURE -> observedReason == "TRANSPORT_FAILURE"
        }
        // Presence and completeness are tested separately. Outside IDENTITY_VALID, a field that is
        // present but blank still counts as an identity field. IDENTITY_VALID needs all three
        // fields non-blank.
        val hasIdentityFields = raw.variant != null || raw.software != null || raw.identitySource != null
        val hasCompleteIdentity = !raw.variant.isNullOrBlank() &&
            !raw.software.isNullOrBlank() &&
            !raw.identitySource.isNullOrBlank()
        val rawDtcs = raw.dtcs
        // The DTC list must be present even when empty. DTC_SET_VALID needs at least one entry
        // with code, source and decoded all non-blank; every other semantic needs an empty list.
        val dtcSetCoherent = rawDtcs != null && when (semantic) {
            ModuleSemanticOutcome.DTC_SET_VALID -> rawDtcs.isNotEmpty() &&
                rawDtcs.all { it.valid }
            ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
            ModuleSemanticOutcome.IDENTITY_VALID,
            ModuleSemanticOutcome.SEMANTIC_NEGATIVE,
            ModuleSemanticOutcome.NONE -> rawDtcs.isEmpty()
        }
        when {
            // The order decides which reason a multiply inconsistent record reports, so reordering
            // changes the reported failure.
            !validExecutionSemantic -> InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH
            expectedOutcome != outcome -> InvalidTerminalCombinationReason.EXECUTION_OUTCOME_MISMATCH
            !expectedReason -> InvalidTerminalCombinationReason.REASON_CODE_MISMATCH
            semantic == ModuleSemanticOutcome.IDENTITY_VALID && !hasCompleteIdentity ->
                InvalidTerminalCombinationReason.IDENTITY_FIELDS_MISMATCH
            semantic != ModuleSemanticOutcome.IDENTITY_VALID && hasIdentityFields ->
                InvalidTerminalCombinationReason.IDENTITY_FIELDS_MISMATCH
            !dtcSetCoherent -> InvalidTerminalCombinationReason.DTC_FIELDS_MISMATCH
            else -> null
        }
    }
}

private val RawModuleDtcEvidence.valid: Boolean
    get() = !code.isNullOrBlank() && !source.isNullOrBlank() && !decoded.isNullOrBlank()

/** True when every key is reachable from the first one over the undirected edges. */
private fun connected(
    keys: Set<String>,
    edges: List<Pair<String, String>>,
): Boolean {
    // An empty key set counts as connected.
    if (keys.isEmpty()) return true
    val reached = linkedSetOf<String>(keys.first())
    var changed = true
    // Repeats full passes over the edges until a pass adds nothing, so edge order does not affect
    // the result.
    while (changed) {
        changed = false
        edges.forEach { (left, right) ->
            if (left in reached && reached.add(right)) changed = true
            if (right in reached && reached.add(left)) changed = true
        }
    }
    // An edge touching a key outside the set pulls that key into reached, and the equality then
    // fails.
    return reached == keys
}

private fun ValidDispatch.matches(
    authoritative: PhysicalDispatchEvidence,
): Boolean = dispatchId == authoritative.dispatchId &&
    physicalGeneration == authoritative.admissionKey.physicalGeneration &&
    address == authoritative.admissionKey.address &&
    operationId == authoritative.admissionKey.operationId &&
    providerId == authoritative.providerId

private fun ValidTerminal.matches(
    authoritative: PhysicalTerminalEvidence,
): Boolean = evidenceId == authoritative.evidenceId &&
    dispatchId == authoritative.dispatchId &&
    physicalGeneration == authoritative.admissionKey.physicalGeneration &&
    address == authoritative.admissionKey.address &&
    operationId == authoritative.admissionKey.operationId &&
    providerId == authoritative.providerId &&
    execution == authoritative.execution &&
    semantic == authoritative.semanticOutcome &&
    outcome == authoritative.payload.outcome &&
    reasonCode == authoritative.payload.reasonCode &&
    identity?.variant == authoritative.payload.variant &&
    identity?.software == authoritative.payload.software &&
    identity?.identitySource == authoritative.payload.identitySource &&
    dtcs == authoritative.payload.dtcs.map {
        // Null authoritative DTC fields become empty strings, so a null field matches an empty
        // one.
        ModuleDtcEvidence(
            code = it.code.orEmpty(),
            source = it.source.orEmpty(),
            decoded = it.decoded.orEmpty(),
        )
    }

private fun ValidRawFailure.matches(
    authoritative: PhysicalDispatchFailureEvidence,
): Boolean = evidenceId == authoritative.evidenceId &&
    physicalGeneration == authoritative.physicalGeneration &&
    dispatchId == authoritative.dispatchId &&
    detail == authoritative.failure.toRawDetail()

private fun ModuleDispatchFailure.LedgerRecordable.toRawDetail():
    RawModuleDispatchFailureDetail {
    // Each failure type fills only its own fields; every other field stays null in the raw detail.
    var key: RawPhysicalDispatchAdmissionKey? = null
    var expected: Long? = null
    var observed: Long? = null
    var observedGeneration: Long? = null
    var providerText: String? = null
    var operationText: String? = null
    var reason: String? = null
    var claimCount: Int? = null
    var evidenceId: String? = null
    var combinationReason: String? = null
    when (val detail = this) {
        is ModuleDispatchFailure.DuplicatePhysicalWork -> {
            key = detail.key.toRaw()
            claimCount = detail.claimCount
        }
        is ModuleDispatchFailure.StaleGeneration -> {
            expected = detail.expected
            observed = detail.observed
        }
        is ModuleDispatchFailure.MissingOwnedWork -> {
            key = detail.key.toRaw()
            providerText = detail.providerId.value
        }
        is ModuleDispatchFailure.InvalidPhysicalAddress -> {
            operationText = detail.operationId.value
            reason = detail.reason.name
        }
        is ModuleDispatchFailure.PhysicalTransportAlreadyBound ->
            observedGeneration = detail.physicalGeneration
        is ModuleDispatchFailure.TerminalizeBeforeClaim -> key = detail.key.toRaw()
        is ModuleDispatchFailure.DispatchAlreadyTerminalized -> Unit
        is ModuleDispatchFailure.InvalidTerminalCombination -> {
            evidenceId = detail.terminalEvidenceId
            combinationReason = detail.reason.name
        }
    }
    return RawModuleDispatchFailureDetail(
        type = this::class.simpleName,
        key = key,
        expected = expected,
        observed = observed,
        observedGeneration = observedGeneration,
        providerId = providerText,
        operationId = operationText,
        claimCount = claimCount,
        reason = reason,
        evidenceId = evidenceId,
        combinationReason = combinationReason,
    )
}

private fun PhysicalDispatchAdmissionKey.toRaw(): RawPhysicalDispatchAdmissionKey =
    RawPhysicalDispatchAdmissionKey(
        physicalGeneration = physicalGeneration,
        address = address.toRaw(),
        operationId = operationId.value,
    )

private fun ValidatedModuleAddress.toRaw(): RawModuleAddress = RawModuleAddress(
    namespace = namespace.name,
    canonicalRequestAddress = canonicalRequestAddress,
    canonicalResponseOrTargetAddress = canonicalResponseOrTargetAddress,
)

private fun RawNonDispatchDecisionEvidence.matches(
    authoritative: NonDispatchDecisionEvidence,
): Boolean = physicalGeneration != null &&
    physicalGeneration == authoritative.physicalGeneration &&
    rawAddress?.let(ModuleAddressValidator::validate)
        ?.let { (it as? ModuleAddressValidationResult.Valid)?.value } == authoritative.address &&
    operationId == authoritative.operationId.value &&
    providerId == authoritative.providerId.value &&
    reason == authoritative.reason.name

private fun projectionMismatch(
    kind: DispatchLedgerProjectionRecordKind,
    id: String,
    reason: DispatchLedgerProjectionMismatchReason,
) = ModuleReconciliationFailure.DispatchLedgerProjectionMismatch(kind, id, reason)

private fun addressDisplay(address: ValidatedModuleAddress): String = buildString {
    append(address.namespace.name)
    // With a request address this gives e.g. "NS:7E0->7E8"; without one, the namespace name is
    // followed directly by the target address with no separator.
    address.canonicalRequestAddress?.let { append(':').append(it).append("->") }
    append(address.canonicalResponseOrTargetAddress)
}
