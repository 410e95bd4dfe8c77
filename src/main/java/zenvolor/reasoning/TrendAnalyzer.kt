package zenvolor.reasoning

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal
import zenvolor.logging.LoggedSignalSample

/**
 * Analyzes logged signal samples to produce trend summaries.
 *
 * Produces bounded, deterministic summaries — no ML or statistical guessing
 * beyond straightforward numeric summaries. Emits [ConfidenceLevel.UNKNOWN] for
 * insufficient data.
 */
object TrendAnalyzer {

    /**
     * Analyze a sequence of samples for a single signal and produce a summary.
     *
     * Returns a summary with [SignalTrendDirection.INSUFFICIENT_DATA] if fewer
     * than 3 matching samples or fewer than 3 numeric values are provided.
     *
     * @param signal The normalized signal being analyzed.
     * @param samples Samples for this signal, sorted by time ascending.
     */
    fun analyze(signal: NormalizedSignal, samples: List<LoggedSignalSample>): SignalTrendSummary {
        // Samples for other signals are skipped, not rejected. The period bounds use list order,
        // so callers must pass samples sorted by time.
        val validSamples = samples.filter { it.signal == signal }
        if (validSamples.size < 3) {
            return SignalTrendSummary(
                signal = signal,
                sampleCount = validSamples.size,
                averageValue = null,
                minValue = null,
                maxValue = null,
                trend = SignalTrendDirection.INSUFFICIENT_DATA,
                confidence = ConfidenceLevel.UNKNOWN,
                periodStartAt = validSamples.firstOrNull()?.sampledAt ?: 0,
                periodEndAt = validSamples.lastOrNull()?.sampledAt ?: 0,
            )
        }

        // Non-numeric raw values are dropped. Here sampleCount counts matching samples, but the
        // full summary counts only numeric values.
        val values = validSamples.mapNotNull { it.rawValue.toDoubleOrNull() }
        if (values.size < 3) {
            return SignalTrendSummary(
                signal = signal,
                sampleCount = validSamples.size,
                averageValue = null,
                minValue = null,
                maxValue = null,
                trend = SignalTrendDirection.INSUFFICIENT_DATA,
                confidence = ConfidenceLevel.UNKNOWN,
                periodStartAt = validSamples.firstOrNull()?.sampledAt ?: 0,
                periodEndAt = validSamples.lastOrNull()?.sampledAt ?: 0,
            )
        }

        val avg = values.average()
        val min = values.min()
        val max = values.max()

        // Simple trend detection: compare first half to second half
        val midpoint = values.size / 2
        // With an odd count the extra value goes to the second half: 5 values split 2 and 3. Since
        // there are at least 3 values, neither half is empty.
        val firstHalfAvg = values.subList(0, midpoint).average()
        val secondHalfAvg = values.subList(midpoint, values.size).average()

        val trend = when {
            // A zero baseline would make the relative thresholds below meaningless.
            firstHalfAvg == 0.0 -> SignalTrendDirection.STABLE
            // The change must stay under 5% of the first half: 100 to 104 is STABLE, 100 to 106 is
            // RISING.
            kotlin.math.abs(secondHalfAvg - firstHalfAvg) < kotlin.math.abs(firstHalfAvg) * 0.05 -> SignalTrendDirection.STABLE
            secondHalfAvg > firstHalfAvg * 1.05 -> SignalTrendDirection.RISING
            secondHalfAvg < firstHalfAvg * 0.95 -> SignalTrendDirection.FALLING
            else -> SignalTrendDirection.FLUCTUATING
        }

        // 20 or more values give HIGH, 8 to 19 MEDIUM, and 3 to 7 LOW.
        val confidence = when {
            values.size >= 20 -> ConfidenceLevel.HIGH
            values.size >= 8 -> ConfidenceLevel.MEDIUM
            else -> ConfidenceLevel.LOW
        }

        return SignalTrendSummary(
            signal = signal,
            sampleCount = values.size,
            averageValue = avg,
            minValue = min,
            maxValue = max,
            trend = trend,
            confidence = confidence,
            periodStartAt = validSamples.first().sampledAt,
            periodEndAt = validSamples.last().sampledAt,
        )
    }

    /**
     * Analyze multiple signals and produce a summary for each, dropping
     * signals with insufficient data.
     */
    fun analyzeAll(samples: List<LoggedSignalSample>): List<SignalTrendSummary> {
        // Samples keep their order within each signal. Because short signals are dropped, the list
        // may be empty.
        return samples.groupBy { it.signal }.map { (signal, signalSamples) ->
            analyze(signal, signalSamples)
        }.filter { it.trend != SignalTrendDirection.INSUFFICIENT_DATA }
    }
}
