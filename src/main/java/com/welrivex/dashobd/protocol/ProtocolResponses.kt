@file:JvmName("ProtocolResponsesKt")

package com.welrivex.dashobd.protocol

import com.welrivex.dashobd.obd.ObdResponseParser

private val HARD_FAILURE_MARKERS = listOf("NO DATA", "UNABLE TO CONNECT", "STOPPED", "ERROR")

/**
 * True if [response] is a positive mode 01 response (`41 …`).
 *
 * Replies containing "NO DATA", "UNABLE TO CONNECT", "STOPPED" or "ERROR", or a negative
 * response (`7F …`), never validate. A positive response requires the `41` byte followed by
 * at least one more byte.
 */
fun isValid41(response: String): Boolean {
    val lines = ObdResponseParser.cleanLines(response)
    if (lines.isEmpty()) return false
    for (l in lines) {
        val up = l.uppercase()
        // Every line is checked for markers before any bytes are read, so one failure line rejects
        // the whole reply.
        if (HARD_FAILURE_MARKERS.any { up.contains(it) }) return false
    }
    for (l in lines) {
        val b = ObdResponseParser.parseHexBytes(l)
        if (b.isNotEmpty()) {
            // A 7F-first line ends the scan as a failure. A lone 41 byte is skipped.
            if (b[0] == 0x7F) return false // negative response
            if (b[0] == 0x41 && b.size >= 2) return true
        }
    }
    return false
}

/** Parses an `ATDPN` reply (optionally prefixed with "A") whose first digit is 1..9 or A..C to the ELM protocol number, else null. */
fun parseAtDpn(response: String): Int? {
    for (raw in ObdResponseParser.cleanLines(response)) {
        // A bare "A" is not stripped and is read as 10. "A6" gives 6, and "B" gives 11.
        val l = raw.uppercase().let { if (it.startsWith("A") && it.length > 1) it.substring(1) else it }
        val value = when (val c = l.firstOrNull() ?: continue) {
            in '1'..'9' -> c - '0'
            in 'A'..'C' -> c - 'A' + 10
            else -> null
        }
        if (value != null) return value
    }
    return null
}
