/*
 * Holds one reasoning result for a DTC on a vehicle profile, with an age check against the current
 * clock.
 */
package zenvolor.reasoning

data class ReasoningEntry(
    val entryId: String,
    val dtcCode: String,
    val vehicleProfileId: String,
    val occurrenceCount: Int,
    val wasClearedAndReturned: Boolean,
    val relatedTrends: List<String>,
    val recommendation: LikelyFixRecommendation,
    val createdAt: Long
) {
    /** True when the entry is older than 30 days. */
    val isStale: Boolean
        get() = System.currentTimeMillis() - createdAt > 30L * 24 * 3600 * 1000
}
