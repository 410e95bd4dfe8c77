package zenvolor.reasoning

import zenvolor.domain.ConfidenceLevel
import kotlinx.serialization.Serializable

/**
 * ConfidenceLevel must itself be serializable for this to compile.
 */
@Serializable
data class LikelyFixRecommendation(
    val dtcCode: String,
    /** What is most likely wrong */
    val likelyIssue: String,
    val confidence: ConfidenceLevel,
    /** Bullet list: why this is suspected */
    val supportingData: List<String>,
    /** Other DTCs that reinforce or relate to this */
    val relatedCodes: List<String>,
    /** Observed recurring condition */
    val observedPattern: String,
    /** Steps the user should take */
    val recommendedNextChecks: List<String>,
    /** What would make this certain */
    val whatWouldImproveConfidence: List<String>,
    val generatedAt: Long
) {
    /** The formatted block shown in the UI. */
    fun getDisplaySummary(): String = buildString {
        appendLine("Likely issue: $likelyIssue")
        appendLine("Confidence: $confidence")
        appendLine("Supporting data:")
        supportingData.forEach { appendLine("  - $it") }
        // Related codes are omitted entirely when empty, while the other list headings print even
        // with no items.
        if (relatedCodes.isNotEmpty()) {
            appendLine("Related codes: ${relatedCodes.joinToString(", ")}")
        }
        appendLine("Observed pattern: $observedPattern")
        appendLine("Recommended next checks:")
        recommendedNextChecks.forEach { appendLine("  - $it") }
        appendLine("What would improve confidence:")
        // appendLine leaves a trailing newline; the trimEnd below drops it and any trailing
        // whitespace in the last item.
        whatWouldImproveConfidence.forEach { appendLine("  - $it") }
    }.trimEnd()
}
