/*
 * Holds the drive log screen state and derives the button labels from the phase. The main action
 * is null only during PROMPT. SHARE appears only when the phase is SAVED and the path is not
 * blank. The companion factories build the idle, recording and saved states, leaving every other
 * field at its default.
 */
package zenvolor.ui.drive

/** UI state for drive logging. */
data class DriveLogUiState(
    val phase: DriveLogPhase = DriveLogPhase.IDLE,
    val sampleCount: Long = 0,
    val savedPath: String? = null,
    val message: String? = null,
) {
    val actionLabel: String?
        get() = when (phase) {
            DriveLogPhase.IDLE, DriveLogPhase.SAVED, DriveLogPhase.ERROR -> "START LOG"
            DriveLogPhase.RECORDING -> "STOP/SAVE"
            DriveLogPhase.PRE_SCAN -> "SCANNING"
            DriveLogPhase.POST_SCAN -> "SAVING"
            DriveLogPhase.PROMPT -> null
        }

    val shareActionLabel: String?
        get() = if (phase == DriveLogPhase.SAVED && !savedPath.isNullOrBlank()) {
            "SHARE"
        } else {
            null
        }

    companion object {
        fun idle() = DriveLogUiState()

        fun recording(sampleCount: Long = 0) = DriveLogUiState(
            phase = DriveLogPhase.RECORDING,
            sampleCount = sampleCount,
        )

        /**
         * The path is not checked here. A blank path still gives the SAVED phase, but
         * shareActionLabel then stays null.
         */
        fun saved(path: String) = DriveLogUiState(
            phase = DriveLogPhase.SAVED,
            savedPath = path,
        )
    }
}
