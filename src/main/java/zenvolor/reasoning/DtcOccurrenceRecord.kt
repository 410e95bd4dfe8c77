package zenvolor.reasoning

/**
 * Tracks how often a DTC code appears across sessions.
 */
data class DtcOccurrenceRecord(
    val dtcCode: String,
    val firstSeenAt: Long,
    val lastSeenAt: Long,
    val occurrenceCount: Int,
    val sessionIds: List<String>,
    /** True if the code was cleared in a prior session and returned */
    val wasClearedAndReturned: Boolean,
    val vehicleProfileId: String,
) {
    /**
     * A single sighting is not recurring; two or more occurrences are.
     */
    val isRecurring: Boolean get() = occurrenceCount >= 2
}
