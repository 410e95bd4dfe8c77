package zenvolor.diagnostic

import zenvolor.logging.sha256Hex

data class DiagnosticEvidenceEvent(
    val callId: String,
    val phase: DiagnosticEvidencePhase,
    val command: String,
    val outcome: DiagnosticEvidenceOutcome,
    val timestampMs: Long = 0,
    val connectionSessionId: String? = null,
    val driveSessionId: String? = null,
    val operationId: String? = null,
    val transportType: String = "unknown",
    val stableIdHash: String? = null,
    val timeoutMs: Long = 0,
    val elapsedMs: Long = 0,
    val retryable: Boolean = false,
    val userMessage: String? = null,
    val technicalMessage: String? = null,
    val recommendedAction: String? = null,
    val layeredScan: LayeredScanEvidence? = null,
) {
    companion object {
        const val MAX_MESSAGE_LEN = 500

        // Keeps only a short SHA-256 prefix so the raw id is never recorded.
        fun redactStableId(raw: String?): String? {
            // Blank ids yield null rather than a hash, so blank and absent ids look the same in
            // evidence.
            if (raw.isNullOrBlank()) return null
            val hash = sha256Hex(raw.toByteArray())
            // Twelve hex characters keep 48 bits of the digest.
            return hash.take(12)
        }

        /**
         * Null stays null and messages up to 500 characters pass unchanged; a 600-character
         * message keeps its first 500.
         */
        fun truncate(message: String?): String? {
            if (message == null) return null
            if (message.length <= MAX_MESSAGE_LEN) return message
            return message.take(MAX_MESSAGE_LEN)
        }
    }
}
