/*
 * Declares drive-log session steps: pre-scan with module scans, recording, post-scan, then a
 * suspending stop.
 */
package zenvolor.drive

internal interface DriveLogBoundaryTransactionPort {
    /**
     * Defaults make the port its own session, always current.
     */
    fun captureSession(): DriveLogBoundaryTransactionPort? = this
    fun isCurrentSession(): Boolean = true
    fun startPreScan(config: DriveLogStartConfig): Boolean
    fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot)
    fun discardPreScan()
    fun beginRecording(status: String): Boolean
    fun beginPostScan(): Boolean
    suspend fun stop(info: DriveLogFinishInfo)
}
