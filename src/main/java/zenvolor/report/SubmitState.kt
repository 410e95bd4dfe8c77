package zenvolor.report

/**
 * Submission lifecycle state for UI feedback.
 */
sealed class SubmitState {
    object Idle : SubmitState()
    object Submitting : SubmitState()
    /**
     * Success and Error carry the message shown to the user.
     */
    data class Success(val message: String) : SubmitState()
    data class Error(val message: String) : SubmitState()
}
