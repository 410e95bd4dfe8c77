package zenvolor.obd

/**
 * Session-local aggregate for one runtime PID attempt. It does not contain raw
 * responses, ECU addresses, VINs, or exception text.
 */
data class PidPollMetricsSnapshot(
    val requestedCount: Int,
    val physicalCompletedCount: Int,
    val positiveCount: Int,
    val publishedPositiveCount: Int,
    val validEmptyCount: Int,
    val negativeCount: Int,
    val timeoutCount: Int,
    val malformedCount: Int,
    val unsupportedResponseCount: Int,
    val currentGeneration: Long,
    val sampleAgeMs: Long?,
    val maximumInterSampleGapMs: Long?,
    val freshness: SignalFreshness,
    val active: Boolean,
    val retryable: Boolean
)
