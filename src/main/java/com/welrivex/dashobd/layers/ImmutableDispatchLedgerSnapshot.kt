/*
 * Holds one ledger state for a physical generation together with five evidence lists. The lists
 * passed to the constructor are plain parameters, not stored properties, so each one is exposed
 * only after being wrapped in ImmutableList.
 */
package com.welrivex.dashobd.layers

internal class ImmutableDispatchLedgerSnapshot(
    override val physicalGeneration: Long,
    override val state: DispatchLedgerState,
    physicalDispatchEvidence: List<PhysicalDispatchEvidence>,
    terminalEvidence: List<PhysicalTerminalEvidence>,
    nonDispatchEvidence: List<NonDispatchDecisionEvidence>,
    failures: List<PhysicalDispatchFailureEvidence>,
    cancellationEvidence: List<PhysicalCancellationEvidence>
) : DispatchLedgerSnapshot {
    /**
     * Callers reach the evidence only through these ImmutableList wrappers, never through the list
     * references they handed to the constructor.
     */
    override val physicalDispatchEvidence: List<PhysicalDispatchEvidence> =
        ImmutableList(physicalDispatchEvidence)
    override val terminalEvidence: List<PhysicalTerminalEvidence> =
        ImmutableList(terminalEvidence)
    override val nonDispatchEvidence: List<NonDispatchDecisionEvidence> =
        ImmutableList(nonDispatchEvidence)
    override val failures: List<PhysicalDispatchFailureEvidence> =
        ImmutableList(failures)
    override val cancellationEvidence: List<PhysicalCancellationEvidence> =
        ImmutableList(cancellationEvidence)
}
