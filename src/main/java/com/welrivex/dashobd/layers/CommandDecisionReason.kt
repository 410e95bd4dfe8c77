/*
 * Seven reasons a CommandDecision can carry to explain its outcome.
 */
package com.welrivex.dashobd.layers

enum class CommandDecisionReason {
    ALLOWED_AUDITED_READ,
    ALLOWED_REGISTERED_OPERATION,
    UNREGISTERED_FINAL_REQUEST,
    CLASSIFICATION_CONFLICT,
    OPERATION_NOT_AVAILABLE,
    COVERAGE_NOT_EXECUTABLE,
    SMOKE_POLICY_DENIED
}
