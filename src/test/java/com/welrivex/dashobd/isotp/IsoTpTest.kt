/*
 * Checks that IsoTpSegmenter and IsoTpReassembler round-trip a long payload across the 4-bit
 * sequence wrap. Also checks that a skipped ConsecutiveFrame throws and drops the partial message,
 * leaving the reassembler ready for the next one.
 */
package com.welrivex.dashobd.isotp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class IsoTpTest {

    @Test
    fun segmentedPayloadReassemblesAcrossSequenceWrap() {
        val payload = ByteArray(130) { it.toByte() }
        val frames = IsoTpSegmenter.segment(payload)
        // 6 bytes in the FirstFrame, then 18 ConsecutiveFrames of up to 7 bytes: sequence wraps 15 -> 0.
        assertEquals(19, frames.size)
        // Index 0 is the FirstFrame, and indices 1 to 15 carry sequence numbers 1 to 15, so index
        // 16 is where the counter wraps to 0.
        assertEquals(0, (frames[16] as IsoTpFrame.ConsecutiveFrame).sequenceNumber)
        val reassembler = IsoTpReassembler()
        val results = frames.map { reassembler.feed(it) }
        results.dropLast(1).forEach { assertNull(it) }
        assertArrayEquals(payload, results.last())
    }

    @Test
    fun sequenceGapDropsThePartialMessage() {
        val frames = IsoTpSegmenter.segment(ByteArray(20) { it.toByte() })
        val reassembler = IsoTpReassembler()
        reassembler.feed(frames[0])
        // Feeding frames[2] right after the FirstFrame skips frames[1], which is the gap that
        // triggers the exception.
        assertThrows(IllegalStateException::class.java) { reassembler.feed(frames[2]) }
        assertEquals(false, reassembler.isReceiving)
        // The SingleFrame declares length 2, so only the first two of its three bytes come back.
        assertArrayEquals(byteArrayOf(1, 2), reassembler.feed(IsoTpFrame.SingleFrame(2, byteArrayOf(1, 2, 3))))
    }
}
