/*
 * Rewrites the drive-log UI message with a countdown about once a second while the phase stays
 * PRE_SCAN, timing from a shared start timestamp.
 */
package zenvolor

import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.drive.driveLogScanCountdownMessage
import zenvolor.ui.drive.DriveLogPhase

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

suspend fun runDriveLogCountdown(estimateMs: Long, startedAtMs: Ref.LongRef) {
    while (DriveLogRecordingHolder.uiState.value.phase == DriveLogPhase.PRE_SCAN) {
        // The ref is read on each pass, so resetting startedAtMs restarts the countdown.
        val elapsed = System.currentTimeMillis() - startedAtMs.element
        DriveLogRecordingHolder.setUiState(
            DriveLogRecordingHolder.uiState.value.copy(
                message = driveLogScanCountdownMessage(estimateMs, elapsed),
            )
        )
        delay(1000)
    }
}
