package zenvolor.telemetry

import java.nio.ByteBuffer
import java.util.Arrays

/**
 * Narrow, allocation-only raw exchange model for the enhanced telemetry tier.
 *
 * Capture is allowed only when every local opt-in and authorization flag is set and no withdrawal is recorded.
 */
object EnhancedRawCapture {
    data class Exchange(
        val captureClass: String,
        val protocolId: Int,
        val request: ByteArray,
        val response: ByteArray,
    )

    /** Optional sink receiving bridged command/response pairs. */
    @Volatile
    var diagnosticBridgeSink: ((String, String?) -> Unit)? = null

    /**
     * A null state never captures. All five opt-in flags must be true and no withdrawal may be
     * recorded.
     */
    fun mayCapture(state: LocalState?): Boolean = state != null &&
        state.localNormalOptIn && state.normalAuthorized && state.localEnhancedOptIn &&
        state.enhancedAuthorized && state.collectionEnabled && !state.localWithdrawal

    /** Forwards a size-bounded command/response pair to the bridge sink, ignoring sink failures. */
    fun fromDiagnosticBridge(command: String?, response: String?) {
        // Sizes are capped before the sink sees them. A null response is forwarded as null, and
        // sink exceptions are swallowed so the caller never fails on telemetry.
        if (command == null || command.length > 64 || (response?.length ?: 0) > 12_288) return
        runCatching { diagnosticBridgeSink?.invoke(command, response) }
    }

    /**
     * Accepts only a fixed set of read/service requests with bounded sizes; any other request is rejected.
     * A missing or "NO DATA" reply yields an empty response.
     */
    fun frame(command: String?, reply: String?): Exchange? {
        val request = hexBytes(command ?: return null) ?: return null
        val service = request.firstOrNull()?.toInt()?.and(0xFF) ?: return null
        // 0x14 needs exactly 4 bytes. 0x19 needs 2–8 bytes with a listed subfunction in byte 1.
        val legal = when (service) {
            0x03, 0x04, 0x07, 0x0A -> request.size == 1
            0x14 -> request.size == 4
            0x19 -> request.size in 2..8 && (request[1].toInt() and 0xFF) in setOf(0x01, 0x02, 0x04, 0x06, 0x0A, 0x0F)
            else -> service in setOf(0x03, 0x04, 0x07, 0x0A, 0x14, 0x19)
        }
        if (!legal) return null
        // Strips the trailing ">" prompt and whitespace, e.g. "43 01 33 >" becomes "43 01 33".
        val rawReply = reply?.trim()?.removeSuffix(">")?.trim()
        // A reply that is not hex rejects the whole exchange instead of being stored as empty.
        val response = if (rawReply == null || rawReply == "NO DATA") byteArrayOf() else hexBytes(rawReply) ?: return null
        if (request.size > 4096 || response.size > 4096) return null
        val captureClass = when {
            response.isEmpty() -> "decoder_failure_window"
            service in setOf(0x14, 0x19) -> "uds_exchange"
            else -> "elm_exchange"
        }
        return Exchange(captureClass, if (service in setOf(0x14, 0x19)) 3 else 1, request, response)
    }

    private fun hexBytes(text: String): ByteArray? {
        if (text.length !in 2..12_288 || text.any { it !in "0123456789abcdefABCDEF \r\n\t" }) return null
        val clean = text.filterNot(Char::isWhitespace)
        // 2–8192 hex digits, even count, so at most 4096 bytes. "03 01" gives [0x03, 0x01].
        if (clean.length !in 2..8192 || clean.length % 2 != 0) return null
        return runCatching { clean.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()
    }

    /** Encodes the request and, if present, the response as segments of one DUIRAW1 frame. */
    fun encode(exchange: Exchange, elapsedMs: Long): ByteArray {
        require(elapsedMs >= 0 && exchange.request.size in 1..4096 && exchange.response.size in 0..4096)
        val rawResponse = if (exchange.response.isEmpty()) "NO DATA" else exchange.response.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        // Re-frames the exchange. A hand-built Exchange whose class, protocol or bytes differ from
        // what frame yields throws IllegalArgumentException.
        val decoded = frame(exchange.request.joinToString("") { "%02X".format(it.toInt() and 0xFF) }, rawResponse)
        require(decoded != null &&
            decoded.captureClass == exchange.captureClass &&
            decoded.protocolId == exchange.protocolId &&
            decoded.request.contentEquals(exchange.request) &&
            decoded.response.contentEquals(exchange.response))
        val segmentCount = if (exchange.response.isEmpty()) 1 else 2
        // Header 8 magic + 4 count + 8 elapsed + 1 kind + 2 length = 23. A response segment adds
        // 8+1+2 = 11. A 1-byte request with no response gives 24 bytes.
        val bytes = ByteBuffer.allocate(23 + exchange.request.size + if (segmentCount == 2) 11 + exchange.response.size else 0)
        bytes.put("DUIRAW1\u0000".toByteArray(Charsets.US_ASCII)); bytes.putInt(segmentCount); bytes.putLong(elapsedMs)
        bytes.put(0); bytes.putShort(exchange.request.size.toShort()); bytes.put(exchange.request)
        if (segmentCount == 2) {
            bytes.putLong(elapsedMs); bytes.put(1); bytes.putShort(exchange.response.size.toShort()); bytes.put(exchange.response)
        }
        return bytes.array()
    }
}
