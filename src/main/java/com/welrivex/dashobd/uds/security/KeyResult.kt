package com.welrivex.dashobd.uds.security

import com.welrivex.dashobd.uds.ElmDiagnosticOutcome
import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsResponseMetadata
import com.welrivex.dashobd.uds.UdsTransportFailure

/**
 * Classified outcome of a Send Key (sub-fn 0x02) request. `0x35`
 * (InvalidKey) is surfaced distinctly, never conflated with a general
 * negative.
 */
sealed class KeyResult {
    /** 0x67 unlocked at [level]. */
    data class Unlocked(
        val level: Int,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** 0x7F 0x27 0x35 — wrong key. */
    data class InvalidKey(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** 0x7F <service> 0x36 — attempt budget exhausted. */
    data class ExceededAttempts(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** 0x7F <service> 0x37 — required time delay not yet expired. */
    data class DelayRequired(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** Any other negative response. */
    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** Adapter-reported text instead of a hex response. */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** No response arrived in time. */
    data class Timeout(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** Transport-level failure. */
    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult()

    /** Response bytes did not form a recognized UDS frame. */
    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : KeyResult() {
        /**
         * A data class would compare the ByteArray by reference, so this compares the bytes
         * instead. The metadata is not compared, so two Malformed results with the same bytes are
         * equal even when their metadata differs.
         */
        override fun equals(other: Any?): Boolean =
            other is Malformed && raw.contentEquals(other.raw)

        /**
         * Hashes the byte content only, which keeps it consistent with equals: equal raw arrays
         * give equal hashes whatever the metadata.
         */
        override fun hashCode(): Int = raw.contentHashCode()
    }
}
