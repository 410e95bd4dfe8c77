/*
 * Counts DTC occurrences per vehicle and code in memory. Writes go only through a Recording bound
 * to a captured RECURRING_ISSUE_TRACKING operation. recordDtcs captures and records in one step,
 * while captureRecording lets a caller hold the handle and record later. Each write checks the
 * operation before and after building the new map, so a lapsed operation leaves stored records
 * unchanged. Reads and clears synchronize on the tracker, like writes.
 */
package zenvolor.reasoning

import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper

class RecurringDtcTracker(private val gatekeeper: FeatureGatekeeper) {

    /**
     * Keyed by "vehicleProfileId:code", so there is one record per vehicle and code pair.
     */
    private val occurrences = mutableMapOf<String, DtcOccurrenceRecord>()

    fun recordDtcs(
        sessionId: String,
        dtcCodes: List<String>,
        vehicleProfileId: String,
        wasPostClear: Boolean = false
    ): RecurringTrackResult =
        captureRecording()?.record(sessionId, dtcCodes, vehicleProfileId, wasPostClear)
            ?: RecurringTrackResult.Blocked

    internal fun captureRecording(): Recording? =
        ReasoningOperation.capture(gatekeeper, ZenvoLorFeature.RECURRING_ISSUE_TRACKING)?.let(::Recording)

    @Synchronized
    private fun recordOwned(
        operation: ReasoningOperation,
        sessionId: String,
        dtcCodes: List<String>,
        vehicleProfileId: String,
        wasPostClear: Boolean
    ): RecurringTrackResult {
        if (!operation.isCurrent()) return RecurringTrackResult.Blocked
        // Changes go into a copy, so the second currency check can discard the whole batch.
        val next = occurrences.toMutableMap()
        val now = System.currentTimeMillis()
        var newRecurring = 0
        for (code in dtcCodes) {
            // A code repeated in one call counts each time: ["P0300", "P0300"] for a new pair ends
            // with occurrenceCount 2.
            val key = "$vehicleProfileId:$code"
            val existing = next[key]
            if (existing == null) {
                next[key] = DtcOccurrenceRecord(
                    dtcCode = code,
                    firstSeenAt = now,
                    lastSeenAt = now,
                    occurrenceCount = 1,
                    sessionIds = listOf(sessionId),
                    wasClearedAndReturned = wasPostClear,
                    vehicleProfileId = vehicleProfileId
                )
            } else {
                val wasRecurringBefore = existing.isRecurring
                // A session is listed once, but occurrenceCount still rises on every repeat from
                // that session.
                val updatedSessions = if (sessionId in existing.sessionIds) {
                    existing.sessionIds
                } else {
                    existing.sessionIds + sessionId
                }
                next[key] = existing.copy(
                    lastSeenAt = now,
                    occurrenceCount = existing.occurrenceCount + 1,
                    sessionIds = updatedSessions,
                    wasClearedAndReturned = existing.wasClearedAndReturned || wasPostClear
                )
                // Counts only records whose isRecurring turns from false to true during this call.
                if (!wasRecurringBefore && next[key]!!.isRecurring) newRecurring++
            }
        }
        if (!operation.isCurrent()) return RecurringTrackResult.Blocked
        occurrences.clear()
        occurrences.putAll(next)
        return RecurringTrackResult.Recorded(newRecurring)
    }

    /** Returns all recurring DTC records for the vehicle, most frequent first. */
    @Synchronized
    fun getRecurringIssues(vehicleProfileId: String): List<RecurringIssueRecord> =
        occurrences.values
            .filter { it.vehicleProfileId == vehicleProfileId && it.isRecurring }
            .sortedByDescending { it.occurrenceCount }
            .map { RecurringIssueRecord.from(it) }

    /** Returns all occurrence records for a vehicle (recurring or not). */
    @Synchronized
    fun getAllOccurrences(vehicleProfileId: String): List<DtcOccurrenceRecord> =
        occurrences.values
            .filter { it.vehicleProfileId == vehicleProfileId }
            .map { it.copy(sessionIds = ArrayList(it.sessionIds)) }

    /** Clears all occurrence records for a vehicle. */
    @Synchronized
    fun clearFor(vehicleProfileId: String) {
        // The colon in the prefix keeps clearing "V1" from removing keys of "V10".
        occurrences.keys.removeAll { it.startsWith("$vehicleProfileId:") }
    }

    /** Write handle bound to a captured operation; records only while that operation stays current. */
    inner class Recording internal constructor(private val operation: ReasoningOperation) {
        val isCurrent: Boolean get() = operation.isCurrent()

        internal fun sharesOwner(other: ReasoningOperation): Boolean = operation.sharesOwner(other)

        fun record(
            sessionId: String,
            codes: List<String>,
            vehicle: String,
            postClear: Boolean = false
        ): RecurringTrackResult = recordOwned(operation, sessionId, codes, vehicle, postClear)
    }
}
