package zenvolor.bt

/** Applies a fixed safety margin to a measured capacity. */
internal fun PollingCapacityBudget.withSafetyMargin(): PollingCapacityBudget = copy(
    transactionsPerSecond = transactionsPerSecond * 0.80,
    payloadsPerSecond = payloadsPerSecond * 0.80,
    maxBatchSize = maxBatchSize.coerceAtLeast(1),
)
