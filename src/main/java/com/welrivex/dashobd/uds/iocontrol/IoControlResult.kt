package com.welrivex.dashobd.uds.iocontrol

import com.welrivex.dashobd.uds.ElmDiagnosticOutcome
import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsResponseMetadata
import com.welrivex.dashobd.uds.UdsTransportFailure

/**
 * Result of an I/O control request. Every call maps to exactly one variant.
 */
sealed class IoControlResult {

    /**
     * A positive response carrying the DID and the module's [controlStatusRecord].
     *
     * Equality and hash code use only [did] and the contents of [controlStatusRecord];
     * [metadata] is not compared.
     */
    data class Success(
        val did: Int,
        val controlStatusRecord: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult() {
        /**
         * The generated data-class equals compares ByteArray by reference, so two results with
         * identical record bytes would otherwise be unequal.
         */
        override fun equals(other: Any?): Boolean =
            other is Success && did == other.did && controlStatusRecord.contentEquals(other.controlStatusRecord)

        /**
         * Uses only the fields equals reads, so results that differ only in metadata still hash
         * alike. Int overflow in 31 * did wraps silently, which is harmless for a hash.
         */
        override fun hashCode(): Int = 31 * did + controlStatusRecord.contentHashCode()
    }

    /** A negative response from the module. */
    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult()

    /** No matching response arrived within the timeout. */
    data class Timeout(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult()

    /** A textual ELM response instead of UDS data. */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult()

    /** Raw bytes arrived but couldn't be interpreted as a valid response.
     * Equality and hash code use only the contents of [raw]. */
    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult() {
        /**
         * Overridden for the same reason as Success: arrays would otherwise compare by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Malformed && raw.contentEquals(other.raw)

        /**
         * Kept in step with equals so equal results always hash alike.
         */
        override fun hashCode(): Int = raw.contentHashCode()
    }

    /** The transport reported a failure, with an optional [detail]. */
    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : IoControlResult()
}
