/*
 * Allows at most one analysis attempt for each distinct session, code list and vehicle. Changing
 * any of these resets the attempt. Repeated calls with the same input return null after the first
 * successful preparation.
 */
package zenvolor.reasoning

import kotlin.Unit

class ReasoningEffectInput {
    private data class Input(val session: String, val codes: List<String>, val vehicle: String)

    class Prepared internal constructor(
        private val session: String,
        private val codes: List<String>,
        private val vehicle: String,
        private val analysis: ReasoningAnalysisHost
    ) {
        fun analyze(): List<LikelyFixRecommendation>? =
            analysis.analyze(session, codes, vehicle)

        fun publishIfCurrent(
            recommendations: List<LikelyFixRecommendation>,
            publish: (List<LikelyFixRecommendation>) -> Unit
        ): Boolean = analysis.publishIfCurrent(recommendations, publish)
    }

    private var observed: Input? = null
    private var attempted = false

    @Synchronized
    fun prepare(
        session: String,
        codes: List<String>,
        vehicle: String,
        tracker: RecurringDtcTracker,
        service: LikelyFixService
    ): Prepared? {
        // toList snapshots the codes, so later edits to the caller's list cannot change the
        // comparison with the observed input.
        val input = Input(session, codes.toList(), vehicle)
        if (input != observed) {
            observed = input
            attempted = false
        }
        // An empty code list never yields a Prepared.
        if (attempted || input.codes.isEmpty()) return null
        val analysis = ReasoningAnalysisHost.capture(tracker, service) ?: return null
        // This is set only after capture succeeds, so a null capture lets the same input try
        // again.
        attempted = true
        return Prepared(input.session, input.codes, input.vehicle, analysis)
    }
}
