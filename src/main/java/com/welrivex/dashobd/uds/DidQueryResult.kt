/*
 * Models every outcome of a DID query as one sealed hierarchy, so a when over it must handle
 * success, negative response, timeout, transport failure, malformed bytes and ELM text, and each
 * variant carries response metadata that defaults to EMPTY.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.uds.did.DidValue

sealed class DidQueryResult {
    data class Success(
        val value: DidValue,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DidQueryResult()

    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DidQueryResult()

    data class Timeout(val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY) : DidQueryResult()

    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DidQueryResult()

    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DidQueryResult() {
        // Compares only the raw bytes by content; metadata is ignored.
        override fun equals(other: Any?): Boolean = other is Malformed && raw.contentEquals(other.raw)
        /**
         * Hashes by byte content, matching equals, because a generated data class would compare
         * and hash the array by reference.
         */
        override fun hashCode(): Int = raw.contentHashCode()
    }

    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : DidQueryResult()
}
