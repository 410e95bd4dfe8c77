package zenvolor.reasoning

import zenvolor.domain.NormalizedSignal
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.logging.LongTermLogEntry

/**
 * Long-term trend summerare. Operationen fångas innan analysen så att en behörighet
 * som återkallas mitt i analysen ger ett blockerat resultat.
 */
class TrendSummaryService(private val gatekeeper: FeatureGatekeeper) {

    fun summarize(entries: List<LongTermLogEntry>): TrendSummaryResult {
        val operation = ReasoningOperation.capture(gatekeeper, ZenvoLorFeature.LONG_TERM_LOGGING)
            ?: return TrendSummaryResult.Blocked

        // Samples from every entry are joined in entry order; an empty entry list still goes to
        // the analyzer with no samples.
        val samples = buildList {
            entries.forEach { addAll(it.signalSamples) }
        }

        val summaries = TrendAnalyzer.analyzeAll(samples)

        // Om operationen inte längre är aktuell när analysen är klar levereras inget resultat.
        if (!operation.isCurrent()) return TrendSummaryResult.Blocked

        return TrendSummaryResult.Summary(summaries)
    }

    /** Analyserar en enda signal. */
    fun summarizeForSignal(
        signal: NormalizedSignal,
        entries: List<LongTermLogEntry>
    ): TrendSummaryResult {
        val operation = ReasoningOperation.capture(gatekeeper, ZenvoLorFeature.LONG_TERM_LOGGING)
            ?: return TrendSummaryResult.Blocked

        val samples = buildList {
            entries.forEach { addAll(it.signalSamples) }
        }

        val summary = TrendAnalyzer.analyze(signal, samples)

        // Checked again after analysis, as in summarize, so a permission revoked in the meantime
        // discards the computed summary.
        if (!operation.isCurrent()) return TrendSummaryResult.Blocked

        // A one-element list keeps the same Summary shape that summarize returns.
        return TrendSummaryResult.Summary(listOf(summary))
    }
}
