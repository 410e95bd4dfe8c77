/*
 * Immutable tally of three integer counts reported by a backfill pass.
 */
package zenvolor.vehicle

data class BackfillResult(
    val processed: Int,
    val isolatedConflicts: Int,
    val failedSlots: Int,
)
