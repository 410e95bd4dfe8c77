/*
 * Immutable snapshot of one history entry; the repository rewrites it through copy as samples
 * arrive and again when it closes.
 */
package zenvolor.logging

/** One history entry with its retained signal samples and DTC state. */
data class LongTermLogEntry(
    val entryId: String,
    val sessionId: String,
    val startedAt: Long,
    val endedAt: Long?,
    val signalSamples: List<LoggedSignalSample>,
    val activeDtcCodes: List<String>,
    val pendingDtcCodes: List<String>,
    val milOn: Boolean,
    val vehicleProfileId: String,
    val adapterProfileId: String,
    val isMotorcycleBeta: Boolean,
    val totalAcceptedSamples: Long = 0L,
    val totalPrunedSamples: Long = 0L
) {
    /**
     * Null while the entry is open; startedAt 1000 and endedAt 4500 give 3500.
     */
    val durationMs: Long?
        get() = endedAt?.let { it - startedAt }
}
