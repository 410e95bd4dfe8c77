/*
 * Exponential backoff doubling the base delay per attempt, capped at 30000 ms; with 1500 ms,
 * attempt 4 gives 24000 and attempt 5 caps.
 */
package zenvolor.bt

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object ReconnectPolicy {
    private const val MAX_DELAY_MS = 30_000L

    fun delayMillis(
        attemptIndex: Int,
        baseDelayMs: Long = 1_500L
    ): Long {
        val boundedPower = attemptIndex.coerceIn(0, 30)
        return (baseDelayMs.coerceAtLeast(1L) * (1L shl boundedPower)).coerceAtMost(MAX_DELAY_MS)
    }
}
