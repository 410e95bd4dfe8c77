package com.welrivex.dashobd.isotp

/**
 * Assembles ISO-TP frames into complete messages.
 * Handles Single Frame, First Frame + Consecutive Frames; ignores Flow Control.
 */
class IsoTpReassembler {

    private var buffer = mutableListOf<Byte>()
    private var expectedTotal: Int = 0
    private var nextSeq: Int = 1
    var isReceiving: Boolean = false
        private set

    /**
     * Feeds one frame. Returns the complete message when the last frame of a sequence is received,
     * otherwise null. For SingleFrame returns immediately. For FF returns null until all CFs received.
     */
    fun feed(frame: IsoTpFrame): ByteArray? {
        return when (frame) {
            is IsoTpFrame.SingleFrame -> {
                // A SingleFrame arriving mid-sequence discards the partial multi-frame message.
                reset()
                // Truncates any bytes beyond length; if length exceeds data.size, copyOf pads the
                // result with zeros.
                frame.data.copyOf(frame.length)
            }
            is IsoTpFrame.FirstFrame -> {
                reset()
                buffer.addAll(frame.data.toList())
                expectedTotal = frame.totalLength
                isReceiving = true
                nextSeq = 1
                null
            }
            is IsoTpFrame.ConsecutiveFrame -> {
                if (!isReceiving) throw IllegalStateException("ConsecutiveFrame received without prior FirstFrame")
                // A gap or repeat drops the whole partial message before throwing, so the next
                // FirstFrame starts clean.
                if (frame.sequenceNumber != nextSeq) {
                    reset()
                    throw IllegalStateException("Expected sequence $nextSeq, got ${frame.sequenceNumber}")
                }
                buffer.addAll(frame.data.toList())
                // Wraps 15 to 0, matching the segmenter's numbering.
                nextSeq = (nextSeq + 1) and 0x0F
                if (buffer.size >= expectedTotal) {
                    // The last frame may carry bytes beyond totalLength; only expectedTotal bytes
                    // are returned.
                    val result = buffer.take(expectedTotal).toByteArray()
                    reset()
                    result
                } else null
            }
            is IsoTpFrame.FlowControl -> null
        }
    }

    fun reset() {
        buffer.clear()
        expectedTotal = 0
        nextSeq = 1
        isReceiving = false
    }
}
