/*
 * Serializable record of a drive log start: schema version (default 1), start time in
 * milliseconds, and its start config.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveLogRecoveryState(
    val schemaVersion: Int = 1,
    val startedAtMs: Long,
    val config: DriveLogStartConfig,
)
