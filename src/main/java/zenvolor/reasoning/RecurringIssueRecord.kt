package zenvolor.reasoning

import zenvolor.domain.ConfidenceLevel

/**
 * A recurring issue record summarizing DTC occurrence history for reasoning.
 *
 * Mirrors [DtcOccurrenceRecord] but carries a confidence assessment derived
 * from the occurrence count.
 */
data class RecurringIssueRecord(
    /** The DTC code that recurs. */
    val dtcCode: String,

    /** Total number of occurrences. */
    val occurrenceCount: Int,

    /** Epoch millis of the first occurrence. */
    val firstSeenAt: Long,

    /** Epoch millis of the most recent occurrence. */
    val lastSeenAt: Long,

    /** Whether this DTC was cleared and then returned. */
    val wasClearedAndReturned: Boolean,

    /** Confidence level for this recurring issue. */
    val confidence: ConfidenceLevel,

    /** The vehicle profile ID. */
    val vehicleProfileId: String,
) {
    companion object {
        /**
         * Counts of 5 or more map to HIGH, 3 to 4 to MEDIUM and exactly 2 to LOW. A single, zero
         * or negative count gives UNKNOWN. The branches run top-down, so the higher thresholds
         * must stay first.
         */
        fun from(record: DtcOccurrenceRecord): RecurringIssueRecord {
            val confidence = when {
                record.occurrenceCount >= 5 -> ConfidenceLevel.HIGH
                record.occurrenceCount >= 3 -> ConfidenceLevel.MEDIUM
                record.occurrenceCount == 2 -> ConfidenceLevel.LOW
                else -> ConfidenceLevel.UNKNOWN
            }
            // Every other field is carried over from the occurrence record unchanged.
            return RecurringIssueRecord(
                dtcCode = record.dtcCode,
                occurrenceCount = record.occurrenceCount,
                firstSeenAt = record.firstSeenAt,
                lastSeenAt = record.lastSeenAt,
                wasClearedAndReturned = record.wasClearedAndReturned,
                confidence = confidence,
                vehicleProfileId = record.vehicleProfileId,
            )
        }
    }
}
