package com.welrivex.dashobd.servicefunctions

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Tolerant serializer for [CoverageStatus]: matches known status names
 * case-insensitively and maps anything unrecognized to [CoverageStatus.UNSPECIFIED],
 * which the pack verifier rejects rather than silently running.
 */
object CoverageStatusSerializer : KSerializer<CoverageStatus> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.welrivex.dashobd.servicefunctions.CoverageStatus", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CoverageStatus) {
        // Writes the exact enum name, which deserialize always maps back to the same entry.
        encoder.encodeString(value.name)
    }

    override fun deserialize(decoder: Decoder): CoverageStatus {
        // Trim and uppercase let " offline_tested " decode as OFFLINE_TESTED; an empty or unknown
        // string becomes UNSPECIFIED instead of throwing.
        val raw = decoder.decodeString().trim().uppercase()
        return CoverageStatus.entries.firstOrNull { it.name == raw } ?: CoverageStatus.UNSPECIFIED
    }
}
