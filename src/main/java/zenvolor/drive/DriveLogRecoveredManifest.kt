/*
 * Serializable manifest for a recovered drive log, holding timing, logging mode, optional
 * vinLast8, file names and artifact descriptors.
 */
package zenvolor.drive

import zenvolor.logging.LogArtifactDescriptor
import kotlinx.serialization.Serializable

@Serializable
internal data class DriveLogRecoveredManifest(
    val schemaVersion: Int = 1,
    val profile: String = "drive_log_recovered",
    val complete: Boolean = false,
    val startedAtMs: Long,
    val recoveredAtMs: Long,
    val loggingMode: String = "normal",
    val vinLast8: String? = null,
    val files: List<String>,
    val artifacts: List<LogArtifactDescriptor>,
)
