package com.welrivex.dashobd.obd

import com.welrivex.dashobd.format.toHexUpper

/**
 * Decodes DTC response payloads into DTC codes.
 * Ignores 0000 placeholder pairs.
 */
internal object DtcParser {

    /**
     * A trailing odd byte is dropped by the size filter. An all-zero pair is padding, not a code.
     */
    fun decodePayload(bytes: List<Int>): List<String> =
        bytes.chunked(2)
            .filter { it.size == 2 }
            .filter { !(it[0] and 0xFF == 0 && it[1] and 0xFF == 0) }
            .map { decodePair(it[0], it[1]) }

    fun decodePair(firstByte: Int, secondByte: Int): String {
        val first = firstByte and 0xFF
        // The top two bits pick the letter. Example: 0xC1 0x23 gives index 3 (U), digit 0 and then
        // "123", so the code is U0123.
        val prefixIndex = (first ushr 6) and 0x03
        val prefix = when (prefixIndex) {
            0 -> "P"
            1 -> "C"
            2 -> "B"
            else -> "U"
        }
        return prefix +
            ((first ushr 4) and 0x03) +
            (firstByte and 0x0F).toHexUpper(1) +
            (secondByte and 0xFF).toHexUpper(2)
    }

    /** Decodes a 3-byte UDS DTC; the third byte is appended as a suffix when non-zero. */
    fun decodeUdsDtc(firstByte: Int, secondByte: Int, thirdByte: Int): String {
        // The first two bytes decode exactly as in a two-byte DTC. A zero third byte adds no
        // suffix.
        val base = decodePair(firstByte, secondByte)
        val third = thirdByte and 0xFF
        return if (third == 0) base else "$base-${third.toHexUpper(2)}"
    }
}
