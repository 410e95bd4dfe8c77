/*
 * Serializable enum with two phases, PRE and POST, used for drive-log scans.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
enum class DriveLogScanPhase { PRE, POST }
