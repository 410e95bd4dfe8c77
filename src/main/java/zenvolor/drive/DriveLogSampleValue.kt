/*
 * Serializable named numeric reading with an optional unit; its source defaults to mode01.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
data class DriveLogSampleValue(
    val command: String,
    val name: String,
    val value: Double,
    val unit: String? = null,
    val source: String = "mode01",
)
