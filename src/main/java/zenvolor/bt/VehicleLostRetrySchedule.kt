package zenvolor.bt

/**
 * Backoff delays for retrying after the vehicle is lost; the last delay repeats until [reset].
 */
class VehicleLostRetrySchedule(
    private val delaysMs: LongArray = longArrayOf(5_000L, 15_000L, 60_000L, 300_000L),
) {
    private var phase = 0

    /**
     * With the defaults: 5000, 15000, 60000, then 300000 on every later call.
     */
    fun nextDelayMs(): Long = delaysMs[phase].also { phase = (phase + 1).coerceAtMost(delaysMs.lastIndex) }

    fun reset() {
        phase = 0
    }
}
