package com.welrivex.dashobd.layers

/**
 * Fields that every terminal evidence record carries: its identifiers, the admission key, and the
 * execution, semantic outcome and terminal payload it records.
 */
sealed interface PhysicalTerminalEvidence {
    val evidenceId: String
    val dispatchId: String
    val providerId: String
    val admissionKey: PhysicalDispatchAdmissionKey
    val execution: ModuleOperationExecution
    val semanticOutcome: ModuleSemanticOutcome
    val payload: ModuleTerminalPayload
}
