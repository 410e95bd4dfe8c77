/*
 * Turns responder evidence into an 11-bit CAN address pair, or null when the protocol, the
 * response ID range or the session generation doesn't match.
 */
package com.welrivex.dashobd.layers

object Iso15765Obd11BitAddressDeriver : PhysicalAddressDeriver {
    const val PROTOCOL = "iso15765-4-can-11bit-obd"

    override fun derive(
        evidence: ResponderEvidence,
        currentSessionGeneration: Long
    ): CanAddressPair? {
        if (currentSessionGeneration <= 0 ||
            evidence.protocol != PROTOCOL ||
            evidence.responseId !in 0x7E8u..0x7EFu ||
            evidence.sessionGeneration != currentSessionGeneration
        ) {
            return null
        }
        // For example, responseId 0x7E9 yields 0x7E1 and 0x7E9.
        return CanAddressPair((evidence.responseId - 8u), evidence.responseId)
    }
}
