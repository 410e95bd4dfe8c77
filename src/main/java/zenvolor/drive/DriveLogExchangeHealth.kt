/*
 * Holds a kotlinx-serializable snapshot of exchange counters, a response byte total, a maximum
 * consecutive-failure count and optional first and last exchange timestamps.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * Because routeUnavailableCount and both timestamps have defaults, decoding still succeeds when
 * input lacks those keys.
 */
@Serializable
internal data class DriveLogExchangeHealth(
    val exchangeCount: Long,
    val successCount: Long,
    val failureCount: Long,
    val noDataCount: Long,
    val rejectedCount: Long,
    val emptyCount: Long,
    val timeoutCount: Long,
    val transportFailureCount: Long,
    val routeUnavailableCount: Long = 0L,
    val responseBytes: Long,
    val maxConsecutiveFailures: Long,
    val firstExchangeAtMs: Long? = null,
    val lastExchangeAtMs: Long? = null,
)
