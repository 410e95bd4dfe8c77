/*
 * Identifies a fault by a standardized code and an optional subcode.
 */
package com.welrivex.dashobd.layers

data class FaultIdentity(
    val standardizedCode: String,
    val subcode: String? = null
) {
    /**
     * Blank or whitespace-only codes throw IllegalArgumentException.
     */
    init { require(standardizedCode.isNotBlank()) { "Fault code must not be blank." } }
}
