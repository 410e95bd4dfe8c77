package com.welrivex.dashobd.cable

/**
 * Self-framed cable telegram.
 *
 * Wire format:
 *
 * ```
 * short form: [0x80 | payloadLen][targetModule][sourceModule][payload ...][checksum]
 * long form:  [0x80]            [targetModule][sourceModule][extraLen][payload ...][checksum]
 * ```
 *
 * The checksum is one byte: the sum of every preceding frame byte, modulo 256. Module ids are
 * single raw bytes.
 */
data class CableTelegram(val target: Int, val source: Int, val payload: ByteArray) {

    fun payloadHex(): String =
        payload.joinToString(" ") { (it.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0') }

    companion object {
        private const val MAX_EMBEDDED_LENGTH = 63

        /** Tester (host) module id. */
        const val TESTER_ADDRESS = 0xF1

        fun encode(target: Int, payload: ByteArray, source: Int = TESTER_ADDRESS): ByteArray {
            require(payload.size <= 0xFF) { "cable telegram payload exceeds 255 bytes" }
            // An embedded length of 0 marks the long form, so an empty payload must use it too.
            val header = if (payload.size in 1..MAX_EMBEDDED_LENGTH) {
                byteArrayOf((0x80 or payload.size).toByte(), target.toByte(), source.toByte())
            } else {
                byteArrayOf((0x80).toByte(), target.toByte(), source.toByte(), payload.size.toByte())
            }
            val body = header + payload
            return body + checksum(body)
        }

        /** Decodes one telegram at [offset]; null if the bytes there are not a complete valid frame. */
        fun decode(bytes: ByteArray, offset: Int = 0): CableTelegram? {
            val headerLength = frameLength(bytes, offset) ?: return null
            if (bytes.size - offset < headerLength) return null
            val first = bytes[offset].toInt() and 0x3F
            val payloadOffset: Int
            val payloadLength: Int
            if (first > 0) {
                payloadOffset = offset + 3
                payloadLength = first
            } else {
                payloadOffset = offset + 4
                payloadLength = bytes[offset + 3].toInt() and 0xFF
            }
            val end = payloadOffset + payloadLength
            val frame = bytes.copyOfRange(offset, end)
            if (bytes[end] != checksum(frame)) return null
            return CableTelegram(
                target = bytes[offset + 1].toInt() and 0xFF,
                source = bytes[offset + 2].toInt() and 0xFF,
                payload = bytes.copyOfRange(payloadOffset, end),
            )
        }

        /** Total frame length (header + payload + checksum) of the telegram at [offset], or null. */
        fun frameLength(bytes: ByteArray, offset: Int = 0): Int? {
            if (offset < 0 || bytes.size - offset < 4) return null
            val first = bytes[offset].toInt() and 0xFF
            if (first and 0x80 == 0) return null
            val embedded = first and 0x3F
            return if (embedded > 0) embedded + 4 else (bytes[offset + 3].toInt() and 0xFF) + 5
        }

        /** Scans a buffer for back-to-back complete telegrams, skipping bytes that do not frame. */
        fun scan(bytes: ByteArray): List<CableTelegram> {
            val found = mutableListOf<CableTelegram>()
            var offset = 0
            while (offset < bytes.size) {
                val telegram = decode(bytes, offset)
                if (telegram != null) {
                    found += telegram
                    offset += frameLength(bytes, offset) ?: 1
                } else {
                    offset += 1
                }
            }
            return found
        }

        private fun checksum(body: ByteArray): Byte {
            var sum = 0
            for (b in body) sum += b.toInt() and 0xFF
            return (sum and 0xFF).toByte()
        }
    }
}
