/*
 * Read-only view of a dispatch ledger: its state, a Long physical generation, and separate
 * evidence lists for dispatches, non-dispatch decisions, terminals, failures and cancellations.
 */
package com.welrivex.dashobd.layers

interface DispatchLedgerSnapshot {
    val state: DispatchLedgerState
    val physicalGeneration: Long
    val physicalDispatchEvidence: List<PhysicalDispatchEvidence>
    val nonDispatchEvidence: List<NonDispatchDecisionEvidence>
    val terminalEvidence: List<PhysicalTerminalEvidence>
    val failures: List<PhysicalDispatchFailureEvidence>
    val cancellationEvidence: List<PhysicalCancellationEvidence>
}
