/*
 * Ties one RecurringDtcTracker recording slot and one Likely Fix generation together and refuses
 * to act once either is no longer current. capture must succeed first: it obtains both, requires
 * them to share an owner, and rejects a host that is already stale. analyze records the session's
 * codes, reads every occurrence for the vehicle and generates a recommendation per code, checking
 * currency again before each code. publishIfCurrent then hands the list on only if the host is
 * still current. readHistory stands apart and reads stored entries with no currency check.
 */
package zenvolor.reasoning

/**
 * One reader session's generation authority. It rejects publication if either
 * the DTC recording slot or Likely Fix storage has been superseded.
 */
class ReasoningAnalysisHost private constructor(
    private val tracker: RecurringDtcTracker,
    private val recording: RecurringDtcTracker.Recording,
    private val generation: LikelyFixService.Generation,
) {
    /**
     * Both parts must hold; this is checked repeatedly because either one can be superseded
     * between steps.
     */
    private val isCurrent: Boolean
        get() = recording.isCurrent && generation.isCurrent

    fun analyze(
        session: String,
        codes: List<String>,
        vehicle: String,
    ): List<LikelyFixRecommendation>? {
        if (!isCurrent) return null
        val trackResult = recording.record(session, codes, vehicle)
        // Only Blocked aborts; any other tracking result continues on to generation.
        if (trackResult is RecurringTrackResult.Blocked) return null

        val allOccurrences = tracker.getAllOccurrences(vehicle)
        val recommendations = mutableListOf<LikelyFixRecommendation>()
        // Codes with no matching occurrence are skipped, and a code listed twice is generated and
        // stored once per appearance.
        for (code in codes) {
            if (!isCurrent) return null
            val occurrence = allOccurrences.find { it.dtcCode == code }
            if (occurrence != null) {
                // A Blocked result discards the recommendations gathered so far and returns null;
                // generate never produces the other variants, which are listed only to make the
                // when exhaustive.
                when (val result = generation.generate(occurrence)) {
                    is LikelyFixResult.Generated -> recommendations.add(result.recommendation)
                    is LikelyFixResult.Blocked -> return null
                    LikelyFixResult.NotFound,
                    is LikelyFixResult.Stale,
                    is LikelyFixResult.Stored,
                    -> Unit
                }
            }
        }
        // Returns null rather than a list if currency was lost during the last generation.
        return recommendations.takeIf { isCurrent }
    }

    /**
     * The Boolean result tells the caller whether publish was invoked.
     */
    fun publishIfCurrent(
        recommendations: List<LikelyFixRecommendation>,
        publish: (List<LikelyFixRecommendation>) -> Unit,
    ): Boolean =
        if (isCurrent) {
            publish(recommendations)
            true
        } else {
            false
        }

    companion object {
        /** Reads stored history through service internals without generating. */
        fun readHistory(
            service: LikelyFixService,
            vehicle: String,
        ): List<LikelyFixRecommendation> =
            service.getStoredHistory(vehicle).mapNotNull { result ->
                when (result) {
                    is LikelyFixResult.Stored ->
                        result.recommendation.copy(
                            observedPattern = "Stored historical: ${result.recommendation.observedPattern}",
                        )
                    is LikelyFixResult.Stale ->
                        result.recommendation.copy(
                            observedPattern = "Stale historical: ${result.recommendation.observedPattern}",
                        )
                    // Stored and Stale entries get a prefix on observedPattern; getStoredHistory
                    // never produces the other variants, which are dropped.
                    LikelyFixResult.NotFound,
                    is LikelyFixResult.Blocked,
                    is LikelyFixResult.Generated,
                    -> null
                }
            }

        fun capture(
            tracker: RecurringDtcTracker,
            service: LikelyFixService,
        ): ReasoningAnalysisHost? {
            // The recording is captured first; if either capture fails, the method returns null
            // and no host is created.
            val recording: RecurringDtcTracker.Recording = tracker.captureRecording() ?: return null
            val generation: LikelyFixService.Generation = service.captureGeneration() ?: return null
            // Rejects a recording and a generation that were captured for different owners.
            if (!generation.sharesOwner(recording)) return null
            val host = ReasoningAnalysisHost(tracker, recording, generation)
            // A host that is already stale when built is never returned.
            return host.takeIf { it.isCurrent }
        }
    }
}
