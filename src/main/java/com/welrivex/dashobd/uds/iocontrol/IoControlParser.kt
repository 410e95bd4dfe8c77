/*
 * Splits an InputOutputControlByIdentifier positive-response payload into a big-endian 16-bit DID
 * and the control status bytes that follow it.
 */
package com.welrivex.dashobd.uds.iocontrol

/**
 * Decode an InputOutputControlByIdentifier positive response.
 *
 * Wire format: [DID-MSB, DID-LSB] [CONTROL_STATUS_RECORD…]
 */
object IoControlParser {

    fun parse(payload: ByteArray): IoControlResponse? {
        // Fewer than two bytes cannot hold the DID, so the parser returns null.
        if (payload.size < 2) return null
        // Masking with 0xFF stops negative bytes from sign-extending, so 0x12, 0x34 gives 0x1234.
        val did = ((payload[0].toInt() and 0xFF) shl 8) or
                  (payload[1].toInt() and 0xFF)
        // A payload of exactly two bytes yields an empty status record, not null.
        val status = if (payload.size > 2) payload.copyOfRange(2, payload.size) else ByteArray(0)
        return IoControlResponse(did, status)
    }
}
