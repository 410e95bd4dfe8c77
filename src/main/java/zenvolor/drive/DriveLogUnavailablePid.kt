/*
 * Serializable record of one unavailable command: when, which command, and why.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
data class DriveLogUnavailablePid(
    val timestampMs: Long,
    val command: String,
    val reason: String,
)
