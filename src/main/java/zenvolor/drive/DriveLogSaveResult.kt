/*
 * Pairs a saved log file with the list of entries written to it.
 */
package zenvolor.drive

import java.io.File

data class DriveLogSaveResult(
    val file: File,
    val entries: List<String>,
)
