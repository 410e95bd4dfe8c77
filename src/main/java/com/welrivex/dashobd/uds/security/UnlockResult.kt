package com.welrivex.dashobd.uds.security

import com.welrivex.dashobd.uds.ElmDiagnosticOutcome
import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsResponseMetadata
import com.welrivex.dashobd.uds.UdsTransportFailure

/**
 * Result of a security access unlock attempt.
 *
 * Variants carry response metadata so callers preserve tester/ECU addressing
 * without string parsing.
 */
sealed class UnlockResult {
    /** Unlock sequence succeeded — session is now unlocked. */
    data class Unlocked(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** The ECU rejected the submitted key. */
    data class InvalidKey(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** ECU NRC requiring a delay before the next security attempt. */
    data class DelayRequired(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** ECU reports too many failed attempts. */
    data class ExceededAttempts(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** No response / timeout from the ECU. */
    data class Timeout(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** Response was malformed; equality and hash consider only the raw bytes. */
    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult() {
        /**
         * A data class compares a ByteArray by reference, so two results holding the same bytes
         * would otherwise be unequal. This compares contents instead and ignores metadata, so
         * results from different ECU addresses with identical raw bytes count as equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Malformed && raw.contentEquals(other.raw)

        /**
         * Must stay consistent with equals: it hashes only the array contents and leaves out
         * metadata, so equal instances share a hash. If metadata is ever added to equals, it must
         * be added here too.
         */
        override fun hashCode(): Int = raw.contentHashCode()
    }

    /** Transport-level failure with a typed category. */
    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** ELM response was not a UDS payload. */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** UDS negative response that does not map to a security semantic. */
    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** The selected algorithm could not compute a key (algorithm error). */
    data class AlgorithmError(
        val message: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()

    /** Security access is already granted. */
    data class AlreadyUnlocked(
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : UnlockResult()
}
