package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * One raw request/response pair.
 */
@Serializable
data class DriveLogRawExchange(
    val timestampMs: Long,
    val request: String,
    val response: String? = null,
    val success: Boolean,
    val source: String,
    val error: String? = null,
)
