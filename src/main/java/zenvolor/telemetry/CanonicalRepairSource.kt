package zenvolor.telemetry

/** A repair source as the service accepted it, one entry of the repair evidence. */
data class CanonicalRepairSource(
    val sessionId: String,
    val sourceEventId: String,
    val artifactId: String,
    val vehicleInstanceId: String,
    val elapsedMs: Long,
    val componentId: Int,
    val actionId: Int,
    val acceptedAt: String,
)
