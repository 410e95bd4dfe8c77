/*
 * Holds one drive log session's manifest as a serializable record: timing, end reason, post-scan
 * status, optional VIN suffix, files and artifacts.
 */
package zenvolor.drive

import zenvolor.logging.LogArtifactDescriptor
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, and then take those defaults.
 */
@Serializable
internal data class DriveLogManifestFile(
    val schemaVersion: Int,
    val complete: Boolean = true,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val endedReason: String,
    val loggingMode: String = "normal",
    val postScanStatus: String,
    val vinLast8: String? = null,
    val files: List<String>,
    val artifacts: List<LogArtifactDescriptor>,
)
