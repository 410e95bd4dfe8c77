/*
 * Inline-class wrapper for layer ID strings that rejects blank ones.
 */
package com.welrivex.dashobd.layers

@JvmInline
value class DiagnosticLayerId(val value: String) {
    /**
     * Whitespace-only values such as "  " also throw IllegalArgumentException.
     */
    init { require(value.isNotBlank()) { "Diagnostic layer ID must not be blank." } }
}
