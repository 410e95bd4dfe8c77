package zenvolor.telemetry

/** A repair episode within a session, keyed by its trigger type. */
data class RepairEpisode(
    val episodeId: String,
    val sessionId: String,
    val vehicleInstanceId: String,
    val triggerType: String,
)
