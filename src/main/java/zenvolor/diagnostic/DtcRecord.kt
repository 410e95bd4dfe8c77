package zenvolor.diagnostic

/**
 * Parsed DTC (Diagnostic Trouble Code).
 */
data class DtcRecord(
    val code: String,
    val description: String?,         // Human-readable description
    val isPending: Boolean = false,   // True for pending DTCs
    val isPermanent: Boolean = false  // True for permanent DTCs
)
