/*
 * Log boundary start result: admission, whether recording began, and an optional module scan.
 */
package zenvolor.drive

internal data class DriveLogBoundaryStartResult(
    val admitted: Boolean,
    val recordingStarted: Boolean,
    val scan: DriveLogModuleScanSnapshot?
)
