package zenvolor.snapshot

/**
 * All three fields are required here, unlike their defaulted DiagnosticSnapshot counterparts.
 */
data class LiveDiagnosticMetadata(
    val vehicleDisplayName: String,
    val adapterDisplayName: String,
    val adapterConnectionType: String,
)
