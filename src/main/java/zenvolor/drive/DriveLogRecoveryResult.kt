/*
 * Outcome of recovering one session directory, with an optional archive and reason.
 */
package zenvolor.drive

import java.io.File

data class DriveLogRecoveryResult(
    val sessionDir: File,
    val status: DriveLogRecoveryStatus,
    val archive: File? = null,
    val reason: String? = null,
)
