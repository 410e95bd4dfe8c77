/*
 * Pairs an identifier with the millisecond time its poll falls due.
 */
package zenvolor.obd

data class SaeScheduledPoll(
    val identifier: Int,
    val dueAtMs: Long,
)
