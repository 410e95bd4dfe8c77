/*
 * Checks one eight-byte ISO-TP continuation line, either a consecutive frame or a flow-control
 * frame, against the addressing context. If the checks pass, it wraps the line's text plus a
 * carriage return as bytes in the matching PhysicalContinuationFrame. Both public methods share
 * validate and differ only in the PCI type they demand. Any failed check throws
 * IllegalArgumentException from require.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.layers.PhysicalContinuationFrame

object IsoTpContinuationFrames {

    fun consecutive(
        frame: String,
        addressing: UdsAddressingContext,
    ): PhysicalContinuationFrame {
        val line = validate(
            frame = frame,
            addressing = addressing,
            expectedPciType = 2,
        )
        return PhysicalContinuationFrame.IsoTpConsecutive(
            bytes = line,
        )
    }

    fun flowControl(
        frame: String,
        addressing: UdsAddressingContext,
    ): PhysicalContinuationFrame {
        val line = validate(
            frame = frame,
            addressing = addressing,
            expectedPciType = 3,
        )
        return PhysicalContinuationFrame.IsoTpFlowControl(
            bytes = line,
        )
    }

    private fun validate(
        frame: String,
        addressing: UdsAddressingContext,
        expectedPciType: Int,
    ): ByteArray {
        // Splitting on single spaces turns doubled, leading or trailing spaces into empty tokens,
        // which fail the next check; lowercase hex fails the check after it.
        val bytes = frame.split(' ')
        require(bytes.size == 8 && bytes.all(String::isNotEmpty)) {
            "ISO-TP continuation must be eight bytes"
        }
        require(bytes.all { byte ->
            byte.length == 2 && byte.all { char -> char in '0'..'9' || char in 'A'..'F' }
        }) { "ISO-TP continuation must use canonical uppercase hex bytes" }
        val values = bytes.map { byte -> byte.toInt(16) }
        // In extended mode the first byte must be the request extended address, so the PCI byte
        // moves to index 1. Its high nibble must be 2 for a consecutive frame or 3 for flow
        // control.
        val offset = if (addressing.mode.extended) 1 else 0
        require(values[offset] ushr 4 == expectedPciType) {
            "unexpected ISO-TP continuation PCI"
        }
        if (addressing.mode.extended) {
            require(values.first() == addressing.requestExtendedAddress) {
                "extended address mismatch"
            }
        }
        // For flow control, the PCI byte's low nibble is the flow status, and the byte two places
        // after it is STmin; the block size between them is not checked. Every byte after STmin
        // must be zero. For example, in normal mode "30 00 0A 00 00 00 00 00" gives type 3, status
        // 0 and STmin 0x0A, followed by zero padding.
        if (expectedPciType == 3) {
            val flowStatus = values[offset] and 0x0f
            require(flowStatus in 0..2) { "reserved ISO-TP flow status" }
            // STmin: 0x00..0x7F milliseconds or 0xF1..0xF9 sub-millisecond steps
            val separationTime = values[offset + 2]
            require(
                separationTime in 0x00..0x7F || separationTime in 0xF1..0xF9
            ) { "reserved ISO-TP separation time" }
            require(values.drop(offset + 3).all { value -> value == 0 }) {
                "noncanonical ISO-TP flow-control padding"
            }
        }
        // The validated frame text itself, not the parsed values, is encoded with a trailing
        // carriage return.
        return "$frame\r".encodeToByteArray()
    }
}
