/*
 * Pairs a module namespace with its canonical address; construction throws
 * IllegalArgumentException if either string is blank.
 */
package com.welrivex.dashobd.layers

data class ModuleIdentity(
    val namespace: String,
    val canonicalAddress: String,
) {
    init {
        require(namespace.isNotBlank()) { "Module namespace must not be blank." }
        require(canonicalAddress.isNotBlank()) { "Module address must not be blank." }
    }
}
