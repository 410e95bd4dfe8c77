/*
 * Immutable record tying an issue result and DTC return status to its session, event, vehicle,
 * episode, component and action; the last three fields default to empty.
 */
package zenvolor.telemetry

data class RepairSourceHandle(
    val sessionId: String,
    val sourceEventId: String,
    val vehicleInstanceId: String,
    val episodeId: String,
    val componentId: Int,
    val actionId: Int,
    val issueResult: String,
    val dtcReturnStatus: String,
    val feedbackId: String? = null,
    val confirmedScanRefs: List<String> = emptyList(),
    val episodeSessionId: String? = null
)
