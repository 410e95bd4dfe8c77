/*
 * Holds one diagnostic scan record; RepairEvidence.laterScansFor filters these by vehicle and
 * episode, then sorts them by acceptedAt.
 */
package zenvolor.telemetry

/**
 * With empty matchingEpisodeIds, laterScansFor never returns the scan; in another session, an
 * unparseable acceptedAt also excludes it.
 */
data class RepairScanEvidence(
    val sessionId: String,
    val eventId: String,
    val vehicleInstanceId: String?,
    val moduleId: String,
    val elapsedMs: Long,
    val dtcCode: String?,
    val observation: String,
    val acceptedAt: String = "",
    val matchingEpisodeIds: List<String> = emptyList()
)
