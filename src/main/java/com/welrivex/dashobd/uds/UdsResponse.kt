/*
 * Models a UDS reply as positive (service plus payload), negative (a wrapped negative response) or
 * unknown (raw bytes). The two classes that hold byte arrays override equals, hashCode and
 * toString to use array contents, because data-class defaults would compare array references and
 * print object identities.
 */
package com.welrivex.dashobd.uds

sealed class UdsResponse {
    data class Positive(
        val service: UdsService,
        val payload: ByteArray
    ) : UdsResponse() {
        override fun equals(other: Any?): Boolean =
            other is Positive && service == other.service && payload.contentEquals(other.payload)

        override fun hashCode(): Int = 31 * service.hashCode() + payload.contentHashCode()

        override fun toString(): String = "Positive(service=$service, payload=${payload.contentToString()})"
    }

    data class Negative(val response: UdsNegativeResponse) : UdsResponse()

    data class Unknown(val raw: ByteArray) : UdsResponse() {
        override fun equals(other: Any?): Boolean =
            other is Unknown && raw.contentEquals(other.raw)

        override fun hashCode(): Int = raw.contentHashCode()

        override fun toString(): String = "Unknown(raw=${raw.contentToString()})"
    }
}
