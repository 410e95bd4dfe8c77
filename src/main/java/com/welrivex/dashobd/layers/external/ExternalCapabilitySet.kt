package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * The set of capabilities an external peer or response declares, normalised to the known
 * vocabulary.
 *
 * Unknown capability strings are **not** silently dropped: each one is recorded in
 * [unknownIgnored], and the set remains usable with the recognised [known] entries.
 *
 * @property tokens every capability string the peer declared, as-is.
 * @property known the subset of [tokens] that map to a [KnownExternalCapability].
 * @property unknownIgnored the subset of [tokens] that are not in the known vocabulary.
 */
@Serializable
data class ExternalCapabilitySet(
    val tokens: Set<ExternalCapabilityToken>,
) {
    /**
     * The 64-entry cap is checked before known and unknownIgnored are built, so an oversized set
     * fails here with IllegalArgumentException and is never classified.
     */
    init {
        require(tokens.size <= 64) {
            "Capability set exceeds maximum of 64 entries, was ${tokens.size}."
        }
    }

    /**
     * Distinct tokens that recognize to the same capability collapse into one entry, so known can
     * be smaller than the number of recognised tokens.
     */
    val known: Set<KnownExternalCapability> = tokens
        .mapNotNull { KnownExternalCapability.recognize(it.value) }
        .toSet()

    /**
     * Together with known, this splits tokens completely: every token is either recognised or
     * listed here, never both.
     */
    val unknownIgnored: Set<ExternalCapabilityToken> = tokens
        .filter { KnownExternalCapability.recognize(it.value) == null }
        .toSet()

    companion object {
        /** An empty capability set — declares no capabilities at all. */
        val EMPTY = ExternalCapabilitySet(tokens = emptySet())
    }
}
