/*
 * Serializable value recording when a drive log ended, why, and its post-scan status.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
data class DriveLogFinishInfo(
    val endedAtMs: Long,
    val endedReason: String,
    val postScanStatus: String,
)
