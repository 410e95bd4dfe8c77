/*
 * Log boundary stop result: an admission flag plus an optional module scan snapshot.
 */
package zenvolor.drive

internal data class DriveLogBoundaryStopResult(
    val admitted: Boolean,
    val scan: DriveLogModuleScanSnapshot?
)
