/*
 * Models each outcome of a DTC query as a sealed subclass: decoded success, malformed bytes, ELM
 * text replies, negative responses, timeouts and transport failures. Every case carries response
 * metadata that defaults to EMPTY.
 */
package com.welrivex.dashobd.uds

sealed class DtcQueryResult {
    data class Success(
        val report: Any,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult()

    /**
     * Arrays compare by reference in generated equals, so this overrides it. Metadata is ignored,
     * so two values with the same bytes but different metadata are equal.
     */
    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult() {
        // Equality considers only the raw bytes.
        override fun equals(other: Any?): Boolean =
            other is Malformed &&
                raw.contentEquals(other.raw)

        /**
         * Hashes the array content so the hash stays consistent with equals.
         */
        override fun hashCode(): Int = raw.contentHashCode()
    }

    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult()

    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult()

    data class Timeout(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult()

    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DtcQueryResult()
}
