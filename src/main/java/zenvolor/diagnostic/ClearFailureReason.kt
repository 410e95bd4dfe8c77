package zenvolor.diagnostic

/**
 * Reasons split on whether Mode 04 was sent: NoActiveSession and PreClearSnapshotFailed leave the
 * ECU untouched, while ClearNotVerified and OutcomeUnknown follow the request, so codes may
 * already be cleared.
 */
sealed interface ClearFailureReason {

    /** No active transport session at the time clear was requested. */
    data object NoActiveSession : ClearFailureReason

    /**
     * Pre-clear snapshot capture failed before the Mode 04 request was sent.
     * Safe to retry - the ECU has not been cleared yet.
     */
    data class PreClearSnapshotFailed(val detail: String) : ClearFailureReason

    /**
     * Mode 04 clear executed and verification did not confirm 0 DTCs remaining.
     * [remainingCodes] contains the DTCs still present after clear attempt.
     */
    data class ClearNotVerified(val remainingCodes: List<String>) : ClearFailureReason

    /**
     * Transport/RC failure occurred after Mode 04 was sent.
     * Whether the ECU executed the clear is unknown.
     * [detail] contains diagnostic info for logging and manual recovery guidance.
     */
    data class OutcomeUnknown(val detail: String) : ClearFailureReason
}
