/*
 * Groups the rate, batch-size, headroom and work-time limits for polling, with no validation.
 */
package zenvolor.bt

data class PollingCapacityBudget(
    val transactionsPerSecond: Double,
    val payloadsPerSecond: Double,
    val maxBatchSize: Int,
    val transactionHeadroom: Double,
    val maxEstimatedWorkMs: Long,
)
