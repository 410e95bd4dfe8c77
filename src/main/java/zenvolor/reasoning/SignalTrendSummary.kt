package zenvolor.reasoning

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

/**
 * A trend summary for a specific vehicle signal.
 *
 * Produced by [TrendAnalyzer] from logged signal samples.
 */
data class SignalTrendSummary(
    /** The signal being analyzed. */
    val signal: NormalizedSignal,

    /** Number of valid samples used in the analysis. */
    val sampleCount: Int,

    /** Average value across all samples. */
    val averageValue: Double?,

    /** Minimum value observed. */
    val minValue: Double?,

    /** Maximum value observed. */
    val maxValue: Double?,

    /** Direction of the trend. */
    val trend: SignalTrendDirection,

    /** Confidence in this trend summary. */
    val confidence: ConfidenceLevel,

    /** Epoch millis of the earliest sample. */
    val periodStartAt: Long,

    /** Epoch millis of the latest sample. */
    val periodEndAt: Long,
) {
    /** Convenience: range (max - min), null if insufficient data. */
    val rangeSpan: Double?
        get() = if (minValue != null && maxValue != null) maxValue - minValue else null
}
