package zenvolor.telemetry

/** Counts repetitions of an error class within a window starting at its first occurrence; counts are capped. */
class ErrorRepetitionCounter(private val windowMs: Long) {
    private val windows = mutableMapOf<Int, Pair<Long, Int>>()

    fun record(value: Int, nowMs: Long): Int {
        val current = windows[value]
        // A nowMs earlier than the window start, or at least windowMs after it, restarts the count
        // at 1.
        val inWindow = current != null && nowMs >= current.first && nowMs - current.first < windowMs
        val started = if (inWindow) current!!.first else nowMs
        val count = if (!inWindow) 1 else (current!!.second + 1).coerceAtMost(1_000_000)
        windows[value] = started to count
        return count
    }
}
