/*
 * Single-method contract that turns responder evidence and a session generation into a CAN address
 * pair, or null.
 */
package com.welrivex.dashobd.layers

internal fun interface PhysicalAddressDeriver {
    fun derive(
        evidence: ResponderEvidence,
        currentSessionGeneration: Long
    ): CanAddressPair?
}
