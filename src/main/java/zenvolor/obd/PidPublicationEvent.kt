package zenvolor.obd

/**
 * Internal event for one published PID value. It contains no connection
 * identifiers.
 */
data class PidPublicationEvent(
    val attemptId: Long,
    val command: String,
    val generation: Long,
    val value: Double,
    val source: String,
    val atMs: Long
)
