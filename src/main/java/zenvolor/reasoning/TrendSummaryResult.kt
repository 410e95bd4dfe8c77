package zenvolor.reasoning

/**
 * Result from fetching trend summaries.
 */
sealed class TrendSummaryResult {

    /**
     * Carries no trends, unlike [Summary].
     */
    object Blocked : TrendSummaryResult()

    /** Not enough data to produce summaries. */
    object InsufficientData : TrendSummaryResult()

    /** Trend summaries available. */
    data class Summary(val trends: List<SignalTrendSummary>) : TrendSummaryResult()
}
