/*
 * Keeps a size-capped in-memory list of drive session records, each paired with a
 * RecordingCommercialLifetime admitted through the gatekeeper when the session starts. Updates go
 * through only while that lifetime still accepts new data. Closing a session closes its admission
 * and stamps the end time once. Every method synchronizes on the service, so sessions and owners
 * change together.
 */
package zenvolor.drive

import zenvolor.entitlement.FeatureGatekeeper

class RecentDriveLogService(
    private val gatekeeper: FeatureGatekeeper,
    private val maxSessions: Int = 10
) {
    private val sessions = mutableListOf<DriveSessionRecord>()
    private val owners = mutableMapOf<String, RecordingCommercialLifetime>()

    @Synchronized
    fun startSession(sessionId: String, startedAt: Long = System.currentTimeMillis()): DriveSessionRecordResult {
        if (sessions.any { it.sessionId == sessionId }) return DriveSessionRecordResult.Blocked
        // A null admission blocks the start before anything is stored, so every record has an
        // owner.
        val lifetime = RecordingCommercialLifetime.admit(gatekeeper) ?: return DriveSessionRecordResult.Blocked
        val session = DriveSessionRecord(sessionId, startedAt)
        sessions += session
        owners[sessionId] = lifetime
        // Over capacity: drop the session that started earliest and close its admission.
        if (sessions.size > maxSessions) {
            // With maxSessions 10, the eleventh start evicts the smallest startedAt. That may be
            // the new session itself if it was given an older timestamp.
            val oldest = sessions.minByOrNull { it.startedAt }
            if (oldest != null) {
                sessions.remove(oldest)
                owners.remove(oldest.sessionId)?.closeAdmission()
            }
        }
        return DriveSessionRecordResult.Started(sessionId)
    }

    @Synchronized
    fun updateSession(sessionId: String, update: (DriveSessionRecord) -> DriveSessionRecord): DriveSessionRecordResult {
        val index = sessions.indexOfFirst { it.sessionId == sessionId }
        if (index == -1) return DriveSessionRecordResult.NotFound
        val lifetime = owners[sessionId] ?: return DriveSessionRecordResult.Blocked
        if (!lifetime.acceptsNewData()) return DriveSessionRecordResult.Blocked
        sessions[index] = update(sessions[index])
        return DriveSessionRecordResult.Updated
    }

    @Synchronized
    fun closeSession(sessionId: String, endedAt: Long = System.currentTimeMillis()): DriveSessionRecordResult {
        val index = sessions.indexOfFirst { it.sessionId == sessionId }
        if (index == -1) return DriveSessionRecordResult.NotFound
        owners[sessionId]?.closeAdmission()
        // A repeated close keeps the first endedAt but still reports Updated.
        if (sessions[index].endedAt == null) {
            sessions[index] = sessions[index].copy(endedAt = endedAt)
        }
        return DriveSessionRecordResult.Updated
    }

    @Synchronized
    fun getRecentSessions(): List<DriveSessionRecord> =
        sessions.sortedByDescending { it.startedAt }

    @Synchronized
    fun clearAll() {
        owners.values.forEach(RecordingCommercialLifetime::closeAdmission)
        owners.clear()
        sessions.clear()
    }

    @Synchronized
    internal fun closeInvalidSessions() {
        // Sessions that are still open with no owner, or whose lifetime refuses data, count as
        // invalid. The filter builds a separate list, so closeSession's writes don't touch the
        // list being walked.
        sessions.filter { it.endedAt == null && owners[it.sessionId]?.acceptsNewData() != true }
            .forEach { closeSession(it.sessionId) }
    }
}
