/*
 * Records the terminal result of a physical dispatch: its ids, admission key, execution and
 * semantic outcome, together with its payload.
 */
package com.welrivex.dashobd.layers

internal class LedgerPhysicalTerminalEvidence(
    override val evidenceId: String,
    override val dispatchId: String,
    override val admissionKey: PhysicalDispatchAdmissionKey,
    override val providerId: String,
    override val execution: ModuleOperationExecution,
    override val semanticOutcome: ModuleSemanticOutcome,
    payload: ModuleTerminalPayload,
) : PhysicalTerminalEvidence {
    /**
     * Keeps the value returned by defensiveCopy() instead of the payload passed to the
     * constructor.
     */
    override val payload: ModuleTerminalPayload = payload.defensiveCopy()
}
