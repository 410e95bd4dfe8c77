package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * An opaque capability string as it appeared on the wire, captured **before** normalisation
 * to a [KnownExternalCapability].
 *
 * Kept distinct from [KnownExternalCapability] so that a capability this core version does
 * not recognise is never a hard parse failure: the raw token is preserved on the
 * [ExternalCapabilitySet] (as an "unknown, ignored" hint) while the recognised subset is
 * still available.
 *
 * @property value the raw capability string from the external frame.
 */
@JvmInline
@Serializable
value class ExternalCapabilityToken(val value: String) {
    init {
        // Whitespace-only strings are rejected too, not just empty ones.
        require(value.isNotBlank()) { "Capability token must not be blank." }
        // Length counts UTF-16 chars, so a 64-char limit can hold fewer than 64 visible
        // characters.
        require(value.length <= 64) { "Capability token exceeds maximum length of 64." }
    }
}
