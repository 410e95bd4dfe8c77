/*
 * Long-term log entry contract: add sample batches, or close with end time, DTC lists and MIL
 * flag.
 */
package zenvolor.logging

internal interface LongTermEntryPersistence {
    val entryId: String
    suspend fun addSamples(samples: List<LoggedSignalSample>): LongTermLogResult

    suspend fun close(
        endedAt: Long,
        activeDtcs: List<String>,
        pendingDtcs: List<String>,
        milOn: Boolean,
    ): LongTermLogResult
}
