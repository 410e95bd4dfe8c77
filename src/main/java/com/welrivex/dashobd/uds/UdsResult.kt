package com.welrivex.dashobd.uds

/**
 * Typed UDS transaction result.
 *
 * Covers positive and negative responses, timeouts, malformed frames, and
 * transport failures.
 */
sealed class UdsResult {

    data class Positive(
        val service: UdsService,
        val payload: ByteArray
    ) : UdsResult() {
        /**
         * Byte arrays compare by reference by default, so payloads are compared by content; the
         * service is an enum constant, so identity comparison is enough.
         */
        override fun equals(other: Any?): Boolean =
            other is Positive && service === other.service && payload.contentEquals(other.payload)

        override fun hashCode(): Int =
            31 * service.hashCode() + payload.contentHashCode()
    }

    data class Negative(val response: UdsNegativeResponse) : UdsResult()

    data class Timeout(val request: UdsCommand) : UdsResult()

    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?
    ) : UdsResult()

    data class Malformed(val raw: ByteArray) : UdsResult() {
        /**
         * Compares raw bytes by content, so two frames with equal bytes are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Malformed && raw.contentEquals(other.raw)

        override fun hashCode(): Int = raw.contentHashCode()

        /**
         * Prints the byte values rather than the array reference.
         */
        override fun toString(): String = "Malformed(raw=${raw.contentToString()})"
    }

    /**
     * Raw ELM text outcome. This is not positive/negative UDS data.
     */
    data class ElmTextOutcome(
        val outcome: ElmDiagnosticOutcome,
        val raw: String
    ) : UdsResult()
}
