package zenvolor

import zenvolor.reasoning.LikelyFixRecommendation
import zenvolor.reasoning.LikelyFixService
import zenvolor.reasoning.ReasoningAnalysisHost
import zenvolor.reasoning.ReasoningEffectInput

/** Reads the likely-fix history and, when DTCs are present, runs the prepared analysis. */
suspend fun readLikelyFixes(
    service: LikelyFixService,
    vehicleProfileId: String,
    currentDtcs: List<String>,
    analysis: ReasoningEffectInput.Prepared?
): Pair<List<LikelyFixRecommendation>, List<LikelyFixRecommendation>?> {
    val history = ReasoningAnalysisHost.readHistory(service, vehicleProfileId)
    // History is always read; the second element is null without DTCs or a prepared analysis.
    return history to analysis
        ?.takeIf { currentDtcs.isNotEmpty() }
        ?.analyze()
}
