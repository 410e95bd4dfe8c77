package com.welrivex.dashobd.isotp

/**
 * Segments a message payload into ISO-TP frames (SingleFrame, FirstFrame, ConsecutiveFrames).
 */
object IsoTpSegmenter {

    private const val SINGLE_FRAME_MAX = 7
    private const val FIRST_FRAME_DATA_SIZE = 6
    private const val CONSECUTIVE_FRAME_DATA_SIZE = 7

    /**
     * Segments payload into a list of frames. If payload.size <= 7, returns [SingleFrame].
     * Otherwise returns [FirstFrame, ConsecutiveFrame, ...] with sequence numbers 1..15, 0, 1, ...
     */
    fun segment(payload: ByteArray): List<IsoTpFrame> {
        if (payload.size <= SINGLE_FRAME_MAX) {
            // The payload array is passed in without a copy.
            return listOf(IsoTpFrame.SingleFrame(payload.size, payload))
        }
        val list = mutableListOf<IsoTpFrame>()
        val total = payload.size
        var offset = 0
        // A 20-byte payload yields a FirstFrame with bytes 0..5, then ConsecutiveFrames of 7 bytes
        // (sequence 1) and 7 bytes (sequence 2).
        val firstChunk = payload.copyOf(FIRST_FRAME_DATA_SIZE)
        list.add(IsoTpFrame.FirstFrame(total, firstChunk))
        offset += FIRST_FRAME_DATA_SIZE
        var seq = 1
        while (offset < payload.size) {
            val chunkSize = minOf(CONSECUTIVE_FRAME_DATA_SIZE, payload.size - offset)
            val chunk = payload.copyOfRange(offset, offset + chunkSize)
            // The sixteenth ConsecutiveFrame carries sequence number 0.
            list.add(IsoTpFrame.ConsecutiveFrame(seq and 0x0F, chunk))
            seq++
            offset += chunkSize
        }
        return list
    }
}
