/*
 * Copies an entry with new lists for relatedTrends and for each list in its recommendation, so the
 * stored value no longer shares those list instances with the original.
 */
@file:JvmName("ReasoningDatabaseKt")

package zenvolor.reasoning

fun ReasoningEntry.snapshotForHistory(): ReasoningEntry =
    copy(
        relatedTrends = relatedTrends.toList(),
        recommendation =
            recommendation.copy(
                supportingData = recommendation.supportingData.toList(),
                relatedCodes = recommendation.relatedCodes.toList(),
                recommendedNextChecks = recommendation.recommendedNextChecks.toList(),
                whatWouldImproveConfidence = recommendation.whatWouldImproveConfidence.toList(),
            ),
    )
