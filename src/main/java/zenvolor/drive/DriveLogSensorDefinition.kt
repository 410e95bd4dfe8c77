/*
 * Serializable record pairing a command with its name, plus optional unit, a dashboard visibility
 * flag (off by default) and an unavailable reason.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
data class DriveLogSensorDefinition(
    val command: String,
    val name: String,
    val unit: String? = null,
    val visibleOnDashboard: Boolean = false,
    val unavailableReason: String? = null,
)
