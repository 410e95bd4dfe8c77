/*
 * Checks a terminal module payload against its execution result and semantic outcome through an
 * ordered chain of tests: evidence id, cancellation, execution-to-semantic pairing, evidence kind
 * and reason code, identity fields, then the DTC list. The first failing test decides the returned
 * reason. Only a payload that passes every test comes back as Valid, and then as a trimmed copy.
 * Helper functions trim or rebuild payloads, match a CAN pair to a validated address, and mint
 * prefixed random evidence ids.
 */
package com.welrivex.dashobd.layers

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Checks that a terminal payload is consistent with the execution result and the semantic outcome.
internal fun validateTerminal(
    execution: ModuleOperationExecution,
    semantic: ModuleSemanticOutcome,
    payload: ModuleTerminalPayload
): TerminalValidation {
    // This test runs before all others, so a whitespace-only id is rejected even when every other
    // field is consistent.
    if (payload.evidenceId.isBlank()) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.INVALID_EVIDENCE_ID)
    }
    // Both cancellation results are refused before any pairing check, whatever semantic or payload
    // comes with them.
    if (execution == ModuleOperationExecution.CANCELLED_BEFORE_SEND ||
        execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS
    ) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.CANCELLATION_IS_NOT_TERMINAL_EVIDENCE)
    }

    // A completed execution must name a real semantic, while each failure execution must pair with
    // NONE. For example, TIMED_OUT with DTC_SET_VALID is rejected here as
    // SEMANTIC_OUTCOME_MISMATCH.
    val allowedSemantics = when (execution) {
        ModuleOperationExecution.COMPLETED -> setOf(
            ModuleSemanticOutcome.IDENTITY_VALID,
            ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
            ModuleSemanticOutcome.DTC_SET_VALID,
            ModuleSemanticOutcome.SEMANTIC_NEGATIVE
        )
        ModuleOperationExecution.TIMED_OUT,
        ModuleOperationExecution.PARSE_FAILED,
        ModuleOperationExecution.DENIED,
        ModuleOperationExecution.TRANSPORT_FAILED -> setOf(ModuleSemanticOutcome.NONE)
        // The empty set keeps the when exhaustive over every execution value.
        ModuleOperationExecution.CANCELLED_BEFORE_SEND,
        ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS -> emptySet()
    }
    if (semantic !in allowedSemantics) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH)
    }

    // Each allowed pair fixes the expected evidence kind and the accepted reason codes. A set
    // holding only null means the payload's reasonCode must itself be null.
    val rule = when (execution to semantic) {
        ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.IDENTITY_VALID -> TerminalRule(
            ModuleTerminalEvidenceKind.IDENTITY,
            setOf(null)
        )
        ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
        ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.DTC_SET_VALID -> TerminalRule(
            ModuleTerminalEvidenceKind.DTC_SET,
            setOf(null)
        )
        ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.SEMANTIC_NEGATIVE -> TerminalRule(
            ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE,
            setOf("SEMANTIC_NEGATIVE")
        )
        // A timeout accepts either of two reason codes; any other code fails at the reason-code
        // check.
        ModuleOperationExecution.TIMED_OUT to ModuleSemanticOutcome.NONE -> TerminalRule(
            ModuleTerminalEvidenceKind.TIMEOUT,
            setOf("TRANSIENT_TIMEOUT", "TIMEOUT_RETRY_EXHAUSTED")
        )
        ModuleOperationExecution.PARSE_FAILED to ModuleSemanticOutcome.NONE -> TerminalRule(
            ModuleTerminalEvidenceKind.PARSE_FAILURE,
            setOf("PARSER_FAILURE")
        )
        ModuleOperationExecution.DENIED to ModuleSemanticOutcome.NONE -> TerminalRule(
            ModuleTerminalEvidenceKind.DENIED,
            setOf("ACCESS_DENIED")
        )
        ModuleOperationExecution.TRANSPORT_FAILED to ModuleSemanticOutcome.NONE -> TerminalRule(
            ModuleTerminalEvidenceKind.TRANSPORT_FAILURE,
            setOf("TRANSPORT_FAILURE")
        )
        else -> return TerminalValidation.Invalid(InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH)
    }
    // This compares the payload's declared evidence kind with the kind the pair requires. For
    // example, COMPLETED with SEMANTIC_NEGATIVE needs the SEMANTIC_NEGATIVE kind.
    if (payload.outcome != rule.outcome) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.EXECUTION_OUTCOME_MISMATCH)
    }
    // Set membership also covers null, so a non-null code on an identity or DTC outcome fails
    // here.
    if (payload.reasonCode !in rule.reasonCodes) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.REASON_CODE_MISMATCH)
    }

    // Identity outcomes need all identity fields filled; every other outcome must carry none of them.
    val identityFieldsAbsent =
        payload.variant == null &&
            payload.software == null &&
            payload.identitySource == null
    // Presence requires non-blank values, but absence requires strict null. A blank but non-null
    // variant on a DTC outcome therefore counts as neither, and fails.
    val identityFieldsPresent =
        !payload.variant.isNullOrBlank() &&
            !payload.software.isNullOrBlank() &&
            !payload.identitySource.isNullOrBlank()
    val identityValid =
        if (semantic == ModuleSemanticOutcome.IDENTITY_VALID) {
            identityFieldsPresent
        } else {
            identityFieldsAbsent
        }
    if (!identityValid) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.IDENTITY_FIELDS_MISMATCH)
    }

    // DTC_SET_VALID needs at least one entry, and each entry needs code, source and decoded to be
    // non-blank. Every other semantic, VALID_EMPTY_DTC_SET included, needs an empty list.
    val dtcValid = when (semantic) {
        ModuleSemanticOutcome.DTC_SET_VALID ->
            payload.dtcs.isNotEmpty() && payload.dtcs.all { it.isValidDtc() }
        ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
        ModuleSemanticOutcome.IDENTITY_VALID,
        ModuleSemanticOutcome.SEMANTIC_NEGATIVE,
        ModuleSemanticOutcome.NONE -> payload.dtcs.isEmpty()
    }
    if (!dtcValid) {
        return TerminalValidation.Invalid(InvalidTerminalCombinationReason.DTC_FIELDS_MISMATCH)
    }
    // The checks ran on untrimmed values, but they treat whitespace-only as blank, so trimming
    // cannot empty a field that passed.
    return TerminalValidation.Valid(payload.normalizedCopy())
}

private fun RawModuleDtcEvidence.isValidDtc(): Boolean =
    !code.isNullOrBlank() && !source.isNullOrBlank() && !decoded.isNullOrBlank()

// Compares the hex canonical addresses with the CAN request and response ids.
internal fun CanAddressPair.canonicalPairMatches(address: ValidatedModuleAddress): Boolean =
    address.namespace == ModuleAddressNamespace.ISO_15765_PHYSICAL_11_BIT &&
        address.canonicalRequestAddress?.toUIntOrNull(16) == requestId &&
        address.canonicalResponseOrTargetAddress.toUIntOrNull(16) == responseId

/**
 * Only text fields are trimmed; outcome and reasonCode pass through unchanged, and null stays
 * null.
 */
private fun ModuleTerminalPayload.normalizedCopy(): ModuleTerminalPayload =
    ModuleTerminalPayload(
        evidenceId = evidenceId.trim(),
        outcome = outcome,
        reasonCode = reasonCode,
        variant = variant?.trim(),
        software = software?.trim(),
        identitySource = identitySource?.trim(),
        dtcs = ImmutableList(
            dtcs.map { evidence ->
                RawModuleDtcEvidence(
                    code = evidence.code?.trim(),
                    source = evidence.source?.trim(),
                    decoded = evidence.decoded?.trim()
                )
            }
        )
    )

/**
 * Rebuilds the payload and each DTC entry with identical values. Unlike normalizedCopy, it does no
 * trimming and no validation.
 */
internal fun ModuleTerminalPayload.defensiveCopy(): ModuleTerminalPayload =
    ModuleTerminalPayload(
        evidenceId = evidenceId,
        outcome = outcome,
        reasonCode = reasonCode,
        variant = variant,
        software = software,
        identitySource = identitySource,
        dtcs = ImmutableList(
            dtcs.map { evidence ->
                RawModuleDtcEvidence(
                    code = evidence.code,
                    source = evidence.source,
                    decoded = evidence.decoded
                )
            }
        )
    )

/**
 * The result is the prefix, a hyphen and a random UUID string, so it is never blank and passes the
 * evidence id test above.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun newEvidenceId(prefix: String): String = "$prefix-${Uuid.random()}"
