/*
 * Turns raw adapter reply text into byte lists and detects replies that carry no usable data.
 */
package com.welrivex.dashobd.obd

object ObdResponseParser {
    private val NO_DATA_PATTERNS = listOf("NO DATA", "SEARCHING", "UNABLE TO CONNECT", "BUS INIT", "CAN ERROR", "STOPPED", "ERROR")

    fun parseHexBytes(response: String): List<Int> {
        // Every non-hex character, including spaces and the prompt, is removed, so "41 0C 1A F8"
        // gives [0x41, 0x0C, 0x1A, 0xF8]; a single leftover digit at the end is dropped.
        val cleaned = response.replace(Regex("[^0-9a-fA-F]"), "")
        return cleaned.chunked(2)
            .filter { it.length == 2 }
            .map { it.toInt(16) }
    }

    fun isNoData(response: String): Boolean {
        val upper = response.uppercase()
        return NO_DATA_PATTERNS.any { upper.contains(it) } ||
            cleanLines(response).isEmpty()
    }

    fun cleanLines(response: String): List<String> =
        response.split('\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != ">" }

    /**
     * echoBytes is the number of leading bytes to skip, for example 2 for a "41 0C" header.
     */
    fun extractPayload(response: String, echoBytes: Int): List<Int> =
        parseHexBytes(response).drop(echoBytes)
}
