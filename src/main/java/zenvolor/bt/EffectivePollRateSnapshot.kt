/*
 * Holds one session's window result: its transaction count, its rate (or null) and its
 * availability.
 */
package zenvolor.bt

data class EffectivePollRateSnapshot(
    val connectionSessionId: Long,
    val windowMs: Long,
    val transactionCount: Int,
    val hz: Double?,
    val availability: EffectivePollRateAvailability
)
