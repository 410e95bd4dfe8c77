package zenvolor.obd

import java.util.Locale

/** Decodes SAE J1979 DTC pairs from Mode 03 payloads. */
object Mode03DtcDecoder {

    fun decodePayload(payload: List<Int>): List<String> = payload
        .chunked(2)
        .filter { chunk -> chunk.size == 2 }
        .filterNot { (high, low) -> (high and 0xFF) == 0x00 && (low and 0xFF) == 0x00 }
        .map { (high, low) -> decodeCodePair(high, low) }

    /**
     * Decodes one DTC pair.
     * Format: system letter (P/C/B/U), one decimal digit, then three hex digits.
     */
    fun decodeCodePair(firstByte: Int, secondByte: Int): String {
        val high = firstByte and 0xFF
        val low = secondByte and 0xFF
        // Example: 0x01 0x33 gives type 0 "P", digit1 0, digit2 1, low 0x33, so "P0133".
        val typeCode = (high shr 6) and 0x03
        val type = when (typeCode) {
            0 -> "P"
            1 -> "C"
            2 -> "B"
            else -> "U"
        }
        val digit1 = (high shr 4) and 0x03
        val digit2 = high and 0x0F
        val digit3 = low
        return String.format(Locale.US, "%s%d%X%02X", type, digit1, digit2, digit3)
    }
}
