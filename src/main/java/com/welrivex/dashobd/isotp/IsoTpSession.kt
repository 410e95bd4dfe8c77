package com.welrivex.dashobd.isotp

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.format.toHexUpper

/**
 * ISO-TP request/response session for one ECU address pair.
 */
class IsoTpSession(val addressing: IsoTpAddressing) {

    /**
     * Sets the request header (AT SH) and receive address (AT CRA), sends the payload
     * as a hex-encoded request with a long timeout and decodes the response.
     *
     * @param payload request bytes
     * @param adapter ELM327 adapter
     * @return response bytes (null on empty, NO DATA, ERROR, ? or no hex bytes)
     */
    suspend fun execute(payload: ByteArray, adapter: Elm327Adapter): ByteArray? {
        val reqHex = addressing.requestAddress.toHexUpper(3)
        val resHex = addressing.responseAddress.toHexUpper(3)
        // Both addresses are set on every call, so sessions for different ECUs can share one
        // adapter.
        adapter.transact("AT SH $reqHex", timeoutMs = 200L)
        adapter.transact("AT CRA $resHex", timeoutMs = 200L)
        val hex = encodeRequest(payload)
        val response = adapter.transact(hex, timeoutMs = 3000L)
        return decodeResponse(response)
    }

    fun encodeRequest(payload: ByteArray): String =
        payload.joinToString(" ") { b -> (b.toInt() and 0xFF).toHexUpper(2) }

    fun decodeResponse(raw: String): ByteArray? {
        if (raw.isBlank()) return null
        val trimmed = raw.trim()
        // Only an exact whole-response match counts. Mixed text falls through to the hex filter
        // below.
        if (trimmed.equals("NO DATA", ignoreCase = true) || trimmed.equals("ERROR", ignoreCase = true)
            || trimmed.equals("?", ignoreCase = true)) return null
        return try {
            // Splitting on any whitespace merges multi-line replies. Tokens that are not exactly
            // two hex digits, such as a three-digit header, are dropped. For example, "41 0C 1A
            // F8" gives four bytes.
            val bytes = trimmed.split(Regex("\\s+"))
                .filter { it.matches(Regex("[0-9A-Fa-f]{2}")) }
                .map { it.toInt(16).toByte() }
                .toByteArray()
            if (bytes.isNotEmpty()) bytes else null
        } catch (_: Exception) {
            null
        }
    }
}
