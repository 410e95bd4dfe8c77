/*
 * Holds one dispatch ledger's full contents together: state, optional transport binding, claims
 * keyed by admission key, a separate evidence list for each outcome kind, and a nullable frozen
 * snapshot.
 */
package com.welrivex.dashobd.layers

internal class LedgerData(
    val state: DispatchLedgerState,
    val binding: BoundTransport?,
    val claims: Map<PhysicalDispatchAdmissionKey, ClaimRecord>,
    val dispatchEvidence: List<PhysicalDispatchEvidence>,
    val terminalEvidence: List<PhysicalTerminalEvidence>,
    val nonDispatchEvidence: List<NonDispatchDecisionEvidence>,
    val failures: List<PhysicalDispatchFailureEvidence>,
    val cancellationEvidence: List<PhysicalCancellationEvidence>,
    val frozenSnapshot: DispatchLedgerSnapshot?
)
