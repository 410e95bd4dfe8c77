/*
 * Holds one batch command's per-PID outcomes, fallback PIDs, raw reply, latency and any transport
 * exception.
 */
package zenvolor.obd

data class BoundedBatchResult(
    val command: String,
    val mechanism: BatchMechanismOutcome,
    val members: Map<PidCommand, BatchMemberOutcome>,
    val fallbackCandidates: List<PidCommand> = emptyList(),
    val rawResponse: String? = null,
    val transactionLatencyMs: Long = 0L,
    internal val transportFailure: Exception? = null,
)
