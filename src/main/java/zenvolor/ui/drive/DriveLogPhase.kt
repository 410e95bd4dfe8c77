package zenvolor.ui.drive

/** Phases of a drive log session. */
enum class DriveLogPhase {
    IDLE,
    /**
     * PROMPT is the only phase with no primary action; see DriveLogUiState.actionLabel.
     */
    PROMPT,
    PRE_SCAN,
    RECORDING,
    POST_SCAN,
    SAVED,
    ERROR,
}
