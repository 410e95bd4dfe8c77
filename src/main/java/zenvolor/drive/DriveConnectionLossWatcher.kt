/*
 * Fires once when recording lacks a live connection for thresholdMs; a live or idle sample resets
 * the timer.
 */
package zenvolor.drive

internal class DriveConnectionLossWatcher(
    private val thresholdMs: Long
) {
    private var lostSinceMs: Long? = null

    fun observe(isRecording: Boolean, isConnectionLive: Boolean, nowMs: Long): Boolean {
        if (!isRecording || isConnectionLive) {
            lostSinceMs = null
            return false
        }

        val lostAt = lostSinceMs ?: nowMs.also { lostSinceMs = it }
        // With threshold 5000 and loss first seen at 1000, this returns true at 6000.
        if (nowMs - lostAt < thresholdMs) {
            return false
        }

        lostSinceMs = null
        return true
    }
}
