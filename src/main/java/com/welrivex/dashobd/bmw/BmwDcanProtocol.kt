/*
 * Builds and parses BMW D-CAN diagnostic traffic as space-separated hex text. Command builders put
 * an ECU address byte and a length byte before a service payload. reassembleIsoTp turns raw
 * adapter output into one payload string. The parsers then read that payload for DTC records
 * (0x58), response-pending replies (7F xx 78) and clear replies (0x54, or 7F 14 with an NRC). The
 * object holds no state, so each function depends only on its arguments.
 */
package com.welrivex.dashobd.bmw

object BmwDcanProtocol {
    /**
     * Build an ISO-TP single-frame request for an ECU address.
     * Example: commandFrame(0x12, "18 02 FF FF") -> "12 04 18 02 FF FF"
     */
    fun commandFrame(address: Int, payloadHex: String): String {
        // Tokens are split on any whitespace and uppercased, but they are not checked as hex. The
        // length byte counts tokens, so four tokens give 04.
        val payloadBytes = payloadHex.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        return buildString {
            append(hexByte(address))
            append(" ")
            append(hexByte(payloadBytes.size))
            append(" ")
            append(payloadBytes.joinToString(" ") { it.uppercase() })
        }
    }

    /**
     * Sends service 0x18 with three argument bytes, which gives the 04 length byte shown in the
     * commandFrame example.
     */
    fun requestDtcFrame(address: Int): String = commandFrame(address, "18 02 FF FF")

    /**
     * ISO-TP flow control: 30 means continue to send, followed by block size 00 and separation
     * time 00.
     */
    fun flowControlFrame(address: Int): String = "${hexByte(address)} 30 00 00"

    /**
     * Length 03 covers service 0x14 plus the two code bytes, high byte first, so the default
     * 0xFFFF becomes 14 FF FF.
     */
    fun clearFrame(address: Int, code: Int = BMW_DCAN_CLEAR_ALL): String =
        "${hexByte(address)} 03 14 ${hexByte((code shr 8) and 0xFF)} ${hexByte(code and 0xFF)}"

    /**
     * Reassembles ISO-TP frames addressed to [testerAddress] from [rxId] and returns the last
     * positive DTC response (0x58), or the last reassembled message otherwise.
     * Returns an empty string on sequence errors or truncated messages.
     */
    fun reassembleIsoTp(raw: String, rxId: String, testerAddress: String = "F1"): String {
        // Prompts and line breaks become spaces, and glued tokens are split apart. For example,
        // 612F1025800 with rx id 612 becomes 612 F1 02 58 00, so every frame reads as an id
        // followed by bytes.
        val tokens = raw.replace("\r", " ")
            .replace("\n", " ")
            .replace(">", " ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .flatMap { expandCompactFrame(it, normalizeRxId(rxId)) }
        val expectedRxId = normalizeRxId(rxId)
        val tester = testerAddress.uppercase()
        val frames = mutableListOf<List<String>>()
        var payload = mutableListOf<String>()
        var expectedLength: Int? = null
        var expectedSequence = 1
        var malformed = false
        var index = 0

        while (index < tokens.size) {
            val frameId = tokens[index].uppercase()
            // A frame is anchored on a token equal to the normalized rx id, and at least two
            // tokens (address and PCI) must follow it.
            if (frameId != expectedRxId || index + 2 >= tokens.size) {
                index++
                continue
            }
            // The window holds up to 8 bytes after the id: the address, the PCI, then data. Each
            // step of 9 moves past the id plus those 8 bytes.
            val window = tokens.drop(index + 1).take(8)
            if (window.size < 3 || window[0].uppercase() != tester) {
                index += 9
                continue
            }

            val pci = window[1].toHexIntOrNull()
            if (pci == null) {
                index += 9
                continue
            }
            // The high nibble of the PCI selects the frame type: 0 is single, 1 is first, 2 is
            // consecutive. Flow control (3) and any other value are skipped.
            when (pci shr 4) {
                0 -> {
                    // In a single frame the low nibble is the data length, so PCI 03 takes the
                    // next 3 bytes. A single frame also drops any multi-frame message that is in
                    // progress.
                    val dataLength = pci and 0xF
                    if (dataLength > window.size - 2) {
                        malformed = true
                    } else {
                        frames.add(window.drop(2).take(dataLength).map { it.uppercase() })
                    }
                    payload = mutableListOf()
                    expectedLength = null
                }
                1 -> {
                    // A first frame that arrives while another message is still being assembled
                    // marks the whole result malformed.
                    if (payload.isNotEmpty()) {
                        malformed = true
                        index += 9
                        continue
                    }
                    val second = window.getOrNull(2)?.toHexIntOrNull()
                    if (second == null) {
                        index += 9
                        continue
                    }
                    // A first frame always carries 5 data bytes after PCI and length, so the
                    // window must be full.
                    if (window.size < 8) {
                        index += 9
                        continue
                    }
                    // The length is 12 bits, taken from the PCI low nibble and the next byte. For
                    // example, 10 14 gives 20 bytes: 5 arrive here and the rest come from three
                    // consecutive frames of 6.
                    expectedLength = ((pci and 0xF) shl 8) or second
                    payload = window.drop(3).take(5).map { it.uppercase() }.toMutableList()
                    expectedSequence = 1
                    if (payload.size >= expectedLength) {
                        frames.add(payload.take(expectedLength))
                        payload = mutableListOf()
                        expectedLength = null
                    }
                }
                2 -> {
                    // A consecutive frame with no pending first frame is ignored rather than
                    // flagged.
                    if (payload.isEmpty() || expectedLength == null) {
                        index += 9
                        continue
                    }
                    val sequence = pci and 0xF
                    // Sequence numbers start at 1 and wrap from F to 0. A gap discards the partial
                    // message and marks the result malformed.
                    if (sequence != expectedSequence) {
                        malformed = true
                        payload = mutableListOf()
                        expectedLength = null
                        index += 9
                        continue
                    }
                    // Each consecutive frame adds up to 6 bytes, and any padding beyond
                    // expectedLength is cut by take.
                    payload.addAll(window.drop(2).take(6).map { it.uppercase() })
                    expectedSequence = (expectedSequence + 1) and 0xF
                    if (payload.size >= expectedLength) {
                        frames.add(payload.take(expectedLength))
                        payload = mutableListOf()
                        expectedLength = null
                    }
                }
            }
            index += 9
        }

        // A malformed frame, or a first frame whose remaining frames never came, empties the
        // result even if other messages were complete.
        if (malformed || payload.isNotEmpty() && expectedLength != null && payload.size < expectedLength) {
            return ""
        }
        // The last message starting with 0x58, the positive reply to service 0x18, is preferred
        // over any other message, such as a negative reply.
        val diagnosticFrames = frames.filter { it.firstOrNull()?.uppercase() == "58" }
        val selectedFrame = diagnosticFrames.lastOrNull() ?: frames.lastOrNull() ?: return ""
        return selectedFrame.joinToString(" ")
    }

    fun parseDtcResponse(raw: String): List<BmwDcanDtc> {
        val bytes = hexBytes(raw)
        // The first 0x58 found anywhere starts the reply, so leading address or length bytes are
        // tolerated. The byte after it is the DTC count.
        val responseIndex = bytes.indexOf(0x58)
        if (responseIndex < 0) return emptyList()
        val count = bytes.getOrNull(responseIndex + 1) ?: return emptyList()
        val out = mutableListOf<BmwDcanDtc>()
        var i = responseIndex + 2
        // Each record is code high, code low, status. For example, 58 01 12 34 80 gives code
        // 0x1234 with status 0x80, and bit 7 makes it active. Truncated records are skipped.
        repeat(count) {
            val high = bytes.getOrNull(i)
            val low = bytes.getOrNull(i + 1)
            val status = bytes.getOrNull(i + 2)
            if (high != null && low != null && status != null) {
                out.add(
                    BmwDcanDtc(
                        code = "0x${hexByte(high)}${hexByte(low)}",
                        status = "0x${hexByte(status)}",
                        active = status and 0x80 != 0
                    )
                )
            }
            i += 3
        }
        return out
    }

    fun declaredDtcCount(payload: String): Int? {
        val bytes = hexBytes(payload)
        val responseIndex = bytes.indexOf(0x58)
        if (responseIndex < 0) return null
        // Null if there is no 0x58 or nothing follows it. Otherwise this may differ from the
        // number of records parseDtcResponse can read.
        return bytes.getOrNull(responseIndex + 1)
    }

    fun isResponsePending(payload: String): Boolean {
        val bytes = hexBytes(payload)
        // A positive 0x58 anywhere wins. Otherwise the reply counts as pending when 7F is followed
        // by any service byte and then 78, as in 7F 18 78.
        if (bytes.contains(0x58)) return false
        val negativeIndex = bytes.indexOf(0x7F)
        return negativeIndex >= 0 && bytes.getOrNull(negativeIndex + 2) == BMW_DCAN_RESPONSE_PENDING
    }

    fun parseClearResponse(raw: String): BmwDcanClearResponse {
        // Unlike hexBytes, only 2-character tokens count here, so 3-digit ids and glued frames are
        // dropped.
        val bytes = raw.replace(">", " ")
            .split(Regex("\\s+"))
            .mapNotNull { token ->
                if (token.length == 2) token.toHexIntOrNull() else null
            }
        for (index in bytes.indices) {
            if (bytes[index] == 0x54) {
                // The two bytes after 54 form the echoed code, so 54 FF FF gives 0xFFFF. It is
                // null if fewer than two bytes follow.
                val aaBb = bytes.getOrNull(index + 2)?.let { bytes[index + 1] shl 8 or it }
                return BmwDcanClearResponse(
                    ok = true,
                    nrc = null,
                    echo = aaBb,
                    payload = bytes.drop(index).take(3).joinToString(" ") { hexByte(it) }
                )
            }
        }
        // The bound leaves room for 7F, 14 and the NRC byte. A 7F for any other service does not
        // match.
        for (index in 0 until bytes.size - 2) {
            if (bytes[index] == 0x7F && bytes[index + 1] == 0x14) {
                val nrc = bytes[index + 2]
                return BmwDcanClearResponse(false, nrc, null, "7F 14 ${hexByte(nrc)}")
            }
        }
        return BmwDcanClearResponse(false, null, null, "")
    }

    /**
     * Takes the first decimal number in the text, so 12.6V gives 12.6. Returns null if there is
     * none.
     */
    fun parseVoltage(raw: String): Double? =
        Regex("""(\d+(?:\.\d+)?)""").find(raw)?.value?.toDoubleOrNull()

    internal fun hexBytes(raw: String): List<Int> {
        // Whitespace is removed and the rest is read in fixed pairs, so token boundaries do not
        // matter. A trailing odd character is dropped, and non-hex pairs are skipped without
        // shifting alignment.
        val clean = raw.filterNot { it.isWhitespace() }
        val out = mutableListOf<Int>()
        var i = 0
        while (i + 1 < clean.length) {
            val token = clean.substring(i, i + 2)
            token.toHexIntOrNull()?.let(out::add)
            i += 2
        }
        return out
    }

    private fun String.toHexIntOrNull(): Int? =
        runCatching { uppercase().removePrefix("0X").toInt(radix = 16) }.getOrNull()

    private fun normalizeRxId(rxId: String): String =
        rxId.uppercase().removePrefix("0X").padStart(3, '0')

    private fun expandCompactFrame(frame: String, rxId: String): List<String> {
        val compact = frame
            .uppercase()
            .filter { it.isDigit() || it in 'A'..'F' }
        // Tokens that do not start with the id, or that are only the id, pass through unchanged.
        if (!compact.startsWith(rxId) || compact.length <= rxId.length) return listOf(frame)

        val payload = compact.drop(rxId.length)
        // The part after the id must be whole bytes, otherwise the token is kept as it is.
        if (payload.length < 2 || payload.length % 2 != 0) return listOf(frame)
        return listOf(rxId) + payload.chunked(2)
    }

    internal fun hexByte(value: Int): String =
        (value and 0xFF).toString(16).uppercase().padStart(2, '0')
}
