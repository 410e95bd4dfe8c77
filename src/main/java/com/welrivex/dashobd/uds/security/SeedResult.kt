/*
 * Represents each possible outcome of a seed request as one sealed hierarchy, so a `when` over it
 * must handle every case. Every variant carries response metadata that defaults to EMPTY. The two
 * variants that hold byte arrays replace the generated equality so that arrays are compared by
 * content.
 */
package com.welrivex.dashobd.uds.security

import com.welrivex.dashobd.uds.ElmDiagnosticOutcome
import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsResponseMetadata
import com.welrivex.dashobd.uds.UdsTransportFailure

/** Результат запроса seed `27 xx`. */
sealed class SeedResult {

    /**
     * Pairs the ELM outcome with the raw text string.
     */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult()

    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult()

    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult() {
        /**
         * Compares bytes by content and leaves metadata out, so two values with equal bytes are
         * equal whatever their metadata.
         */
        override fun equals(other: Any?): Boolean = other is Malformed && raw.contentEquals(other.raw)

        override fun hashCode(): Int = raw.contentHashCode()
    }

    data class Seed(
        val level: Int,
        val seed: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult() {
        /**
         * Equality uses the level and the seed contents only. Metadata is ignored, matching
         * hashCode below.
         */
        override fun equals(other: Any?): Boolean =
            other is Seed && level == other.level && seed.contentEquals(other.seed)

        /**
         * For example, level 1 gives 31 + seed.contentHashCode().
         */
        override fun hashCode(): Int = 31 * level + seed.contentHashCode()
    }

    data class AlreadyUnlocked(
        val level: Int,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult()

    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult()

    data class Timeout(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    ) : SeedResult()
}
