/*
 * Enumerates the reason codes for a rejected terminal combination, covering mismatches in ID,
 * outcome, reason, identity and DTC fields.
 */
package com.welrivex.dashobd.layers

enum class InvalidTerminalCombinationReason {
    INVALID_EVIDENCE_ID,
    EXECUTION_OUTCOME_MISMATCH,
    SEMANTIC_OUTCOME_MISMATCH,
    REASON_CODE_MISMATCH,
    IDENTITY_FIELDS_MISMATCH,
    DTC_FIELDS_MISMATCH,
    CANCELLATION_IS_NOT_TERMINAL_EVIDENCE
}
