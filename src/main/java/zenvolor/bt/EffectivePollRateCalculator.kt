/*
 * Estimates each connection session's transaction poll rate. Monotonic timestamps are recorded per
 * session in insertion-ordered sets, so an exact repeat is stored once. snapshot keeps those
 * inside the trailing window ending at the given time and turns them into a rate and an
 * availability state.
 */
package zenvolor.bt

class EffectivePollRateCalculator(
    private val windowMs: Long = 5_000
) {
    private val timestampsBySession = mutableMapOf<Long, MutableSet<Long>>()

    fun record(connectionSessionId: Long, transactionMonotonicMs: Long) {
        timestampsBySession.getOrPut(connectionSessionId) { mutableSetOf() }
            .add(transactionMonotonicMs)
    }

    fun reset(connectionSessionId: Long) {
        // Clears the timestamps of every session, then gives this session an empty set.
        timestampsBySession.clear()
        timestampsBySession[connectionSessionId] = mutableSetOf()
    }

    fun snapshot(connectionSessionId: Long, nowMonotonicMs: Long): EffectivePollRateSnapshot {
        val recent = timestampsBySession[connectionSessionId]
            .orEmpty()
            .filter { it >= nowMonotonicMs - windowMs && it <= nowMonotonicMs }
        val hz = if (recent.size < 2) {
            null
        } else recent.last().let { last ->
            val elapsed = last - recent.first()
            // The rate is the number of gaps over the span from the first to the last kept entry,
            // in insertion order. For example, five entries from 1000 to 3000 ms give 4 * 1000 /
            // 2000 = 2.0 Hz.
            if (elapsed <= 0) null else (recent.size - 1) * 1_000.0 / elapsed
        }
        val availability = when {
            // An empty window reads as STALE. Entries without a usable rate read as
            // INSUFFICIENT_DATA.
            recent.isEmpty() -> EffectivePollRateAvailability.STALE
            hz == null -> EffectivePollRateAvailability.INSUFFICIENT_DATA
            else -> EffectivePollRateAvailability.AVAILABLE
        }
        return EffectivePollRateSnapshot(
            connectionSessionId = connectionSessionId,
            windowMs = windowMs,
            transactionCount = recent.size,
            hz = hz,
            availability = availability
        )
    }
}
