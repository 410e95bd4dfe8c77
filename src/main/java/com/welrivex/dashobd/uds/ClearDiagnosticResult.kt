package com.welrivex.dashobd.uds

/**
 * Typed result hierarchy for a clear-diagnostic-information request.
 *
 * Permits: Success, Negative (NRC), ElmText (ELM adapter text),
 * Timeout, TransportFailure, Malformed.
 */
sealed class ClearDiagnosticResult {
    /**
     * Every variant carries metadata and evidence, so callers can log or store an outcome without
     * matching on its type first.
     */
    abstract val metadata: UdsResponseMetadata
    abstract val evidence: UdsOperationEvidence

    /**
     * Clear Diagnostic Information succeeded.
     */
    data class Success(
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult()

    /**
     * Controller rejected the clear request with a negative response.
     */
    data class Negative(
        val response: UdsNegativeResponse,
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult()

    /**
     * Response was ELM adapter text rather than a UDS response.
     */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult()

    /**
     * Request timed out.
     */
    data class Timeout(
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult()

    /**
     * A transport-layer failure occurred.
     */
    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult()

    /**
     * Response frames received but the payload is malformed.
     */
    data class Malformed(
        val raw: ByteArray,
        override val metadata: UdsResponseMetadata,
        override val evidence: UdsOperationEvidence,
    ) : ClearDiagnosticResult() {
        /**
         * A data class compares ByteArray by reference, so two results with identical raw bytes
         * would be unequal; this compares the bytes by content instead.
         */
        override fun equals(other: Any?): Boolean {
            // This also rejects null and every other variant.
            if (other !is Malformed) return false
            return raw.contentEquals(other.raw) &&
                metadata == other.metadata &&
                evidence == other.evidence
        }

        /**
         * Must stay consistent with equals: the content hash of raw, then metadata and evidence,
         * combined with the 31 multiplier.
         */
        override fun hashCode(): Int {
            var result = raw.contentHashCode()
            result = 31 * result + metadata.hashCode()
            result = 31 * result + evidence.hashCode()
            return result
        }
    }
}
