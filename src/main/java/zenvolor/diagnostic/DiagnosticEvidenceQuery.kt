package zenvolor.diagnostic

/** Filters diagnostic evidence by session and time range. */
data class DiagnosticEvidenceQuery(
    val connectionSessionId: String? = null,
    val driveSessionId: String? = null,
    val fromTimestampMs: Long? = null,
    val toTimestampMs: Long? = null
)
