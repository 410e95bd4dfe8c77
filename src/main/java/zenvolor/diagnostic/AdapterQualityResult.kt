package zenvolor.diagnostic

/**
 * Adapter connection quality assessment.
 */
data class AdapterQualityResult(
    val label: AdapterQualityLabel = AdapterQualityLabel.UNSUPPORTED,
    val timeoutCount: Int = 0,
    val malformedResponseCount: Int = 0,
    val disconnectCount: Int = 0,
    val stabilityScore: Int = 0,
    val humanSummary: String = ""
)
