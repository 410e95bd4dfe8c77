package zenvolor.obd

object BleWriteChunker {
    /**
     * Splits a payload into ATT_MTU - 3 byte chunks while preserving byte order.
     * An MTU at or below the 3-byte ATT header reduces to one byte per chunk.
     */
    fun chunk(payload: ByteArray, mtu: Int): List<ByteArray> {
        // With mtu 23, chunks are 20 bytes, so 45 bytes split as 20, 20, 5.
        val maxData = (mtu - 3).coerceAtLeast(1)
        // A payload that fits is returned as the same array.
        if (payload.size <= maxData) return listOf(payload)
        return payload.toList().chunked(maxData) { it.toByteArray() }
    }
}
