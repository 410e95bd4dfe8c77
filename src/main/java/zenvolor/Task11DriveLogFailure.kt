package zenvolor

/**
 * Data class, so equality compares both status and message text.
 */
data class Task11DriveLogFailure(
    val status: String,
    val message: String
)
