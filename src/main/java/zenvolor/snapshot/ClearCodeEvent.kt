/*
 * Records one attempt to clear trouble codes: the snapshot taken before, an optional snapshot
 * after, and whether the clear worked.
 */
package zenvolor.snapshot

data class ClearCodeEvent(
    val eventId: String,
    val timestampMs: Long,
    val preClearSnapshot: DiagnosticSnapshot,
    val postClearSnapshot: DiagnosticSnapshot?,
    val clearSucceeded: Boolean,
    val clearErrorMessage: String? = null,
    val remainingDtcsAfterClear: List<String> = emptyList(),
) {
    /**
     * A failure with no message reads "Unknown error".
     */
    fun userFacingMessage(): String = if (clearSucceeded) {
        "Codes cleared.\nZenvoLor saved a before/after diagnostic snapshot."
    } else {
        "Code clear failed: ${clearErrorMessage ?: "Unknown error"}."
    }
}
