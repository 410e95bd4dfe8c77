package zenvolor.diagnostic

import zenvolor.snapshot.DiagnosticSnapshot

/**
 * Final result of the Clear Codes operation.
 */
sealed interface ClearCodesOutcome {

    /**
     * Clear completed and was verified, AND both pre-clear and post-clear evidence
     * snapshots were captured. This is the only state treated as fully successful.
     *
     * [before] - snapshot captured immediately before the Mode 04 clear request.
     * [after]  - snapshot captured immediately after Mode 04 returned and verified.
     */
    data class Success(
        val before: DiagnosticSnapshot,
        val after: DiagnosticSnapshot
    ) : ClearCodesOutcome

    /**
     * The ECU-side clear was accepted, BUT one or more evidence capture steps
     * failed. This state is NOT treated as successful.
     */
    data class CompletedWithoutEvidence(
        val reason: EvidenceFailureReason,
        val before: DiagnosticSnapshot? = null,
        val after: DiagnosticSnapshot? = null,
        val clearVerified: Boolean = true
    ) : ClearCodesOutcome

    /**
     * Session became unavailable before the clear was started.
     * The ECU has NOT been cleared.
     */
    data object Cancelled : ClearCodesOutcome

    /**
     * Clear failed. [reason] indicates where the operation stopped.
     * If the ECU was NOT sent a clear command, [ClearFailureReason.NoActiveSession]
     * or [ClearFailureReason.PreClearSnapshotFailed] will be used.
     */
    data class Failed(
        val reason: ClearFailureReason
    ) : ClearCodesOutcome
}
