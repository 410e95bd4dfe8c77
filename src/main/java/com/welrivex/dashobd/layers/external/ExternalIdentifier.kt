/*
 * Wraps an identifier string as a serializable inline value and rejects invalid text when it is
 * constructed.
 */
package com.welrivex.dashobd.layers.external

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ExternalIdentifier(val value: String) {
    init {
        require(value.isNotBlank()) { "External identifier must not be blank." }
        // Length counts UTF-16 chars: 128 passes and 129 throws IllegalArgumentException.
        require(value.length <= 128) {
            "External identifier exceeds maximum length of 128, was ${value.length}."
        }
    }
}
