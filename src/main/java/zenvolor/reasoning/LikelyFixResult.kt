/*
 * Outcomes a Likely Fix call can return: a newly generated, stored or stale recommendation, no
 * stored entry, or a refusal.
 */
package zenvolor.reasoning

/**
 * Result of a Likely Fix operation.
 */
sealed class LikelyFixResult {
    data class Generated(val recommendation: LikelyFixRecommendation) : LikelyFixResult()
    data class Stored(val recommendation: LikelyFixRecommendation) : LikelyFixResult()
    data class Stale(val recommendation: LikelyFixRecommendation) : LikelyFixResult()
    object NotFound : LikelyFixResult()
    object Blocked : LikelyFixResult()
}
