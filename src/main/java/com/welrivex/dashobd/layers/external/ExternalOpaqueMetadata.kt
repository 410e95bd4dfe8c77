package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Bounded, opaque, string-keyed metadata.
 *
 * Mandatory rules this type enforces:
 *  - the number of pairs is capped ([ExternalProtocolLimits.MAX_OPAQUE_METADATA_ENTRIES]);
 *  - every key and value character limit is bounded;
 *  - keys must be non-blank.
 *
 * This type carries keys and values verbatim and does not interpret them. Treat contents as data.
 */
@JvmInline
@Serializable
public value class ExternalOpaqueMetadata private constructor(public val entries: Map<String, String>) {
    /**
     * These checks run on every construction, including EMPTY and of(), so any existing instance
     * is within all three bounds.
     */
    init {
        require(entries.size <= ExternalProtocolLimits.MAX_OPAQUE_METADATA_ENTRIES) {
            "Opaque metadata exceeds maximum of ${ExternalProtocolLimits.MAX_OPAQUE_METADATA_ENTRIES} entries, was ${entries.size}."
        }
        for ((key, value) in entries) {
            // Empty or whitespace-only keys are rejected, but values have only an upper bound, so
            // an empty value is accepted.
            require(key.isNotBlank()) { "Opaque metadata key must not be blank." }
            require(key.length <= ExternalProtocolLimits.MAX_OPAQUE_METADATA_KEY_LENGTH) {
                "Opaque metadata key exceeds maximum length."
            }
            require(value.length <= ExternalProtocolLimits.MAX_OPAQUE_METADATA_VALUE_LENGTH) {
                "Opaque metadata value exceeds maximum length."
            }
        }
    }

    public companion object {
        public val EMPTY: ExternalOpaqueMetadata = ExternalOpaqueMetadata(emptyMap())

        /**
         * An empty map returns the shared EMPTY instance. Otherwise init validates the map, and a
         * violation throws IllegalArgumentException.
         */
        public fun of(entries: Map<String, String>): ExternalOpaqueMetadata =
            if (entries.isEmpty()) EMPTY else ExternalOpaqueMetadata(entries)
    }
}
