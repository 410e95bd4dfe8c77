/*
 * Implements DriveLogBoundaryTransactionPort by forwarding each call, and its return value,
 * unchanged to DriveLogRecordingHolder. The only exception is discardPreScan, which supplies a
 * fixed message for the user.
 */
package zenvolor.drive

/**
 * As an object, it sends every caller to the same holder.
 */
internal object DriveLogRecordingHolderTransactionPort : DriveLogBoundaryTransactionPort {
    override fun captureSession(): DriveLogBoundaryTransactionPort? =
        DriveLogRecordingHolder.captureTransactionPort()

    override fun startPreScan(config: DriveLogStartConfig): Boolean =
        DriveLogRecordingHolder.startPreScan(config)

    override fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot) {
        DriveLogRecordingHolder.recordModuleScan(snapshot)
    }

    override fun beginRecording(status: String): Boolean =
        DriveLogRecordingHolder.beginRecording(status)

    /**
     * The fixed text tells the user to check the adapter connection and to start again.
     */
    override fun discardPreScan() {
        DriveLogRecordingHolder.discard(
            "The pre-drive scan did not complete. Check the adapter connection " +
                "and start the drive log again."
        )
    }

    override fun beginPostScan(): Boolean = DriveLogRecordingHolder.beginPostScan()

    /**
     * Suspends until the holder's stop returns.
     */
    override suspend fun stop(info: DriveLogFinishInfo) {
        DriveLogRecordingHolder.stop(info)
    }
}
