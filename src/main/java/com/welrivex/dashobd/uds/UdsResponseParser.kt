/*
 * Turns raw UDS reply bytes into UdsResponse values and decodes DTC records. parse branches on the
 * first byte: the negative-response marker yields a Negative that keeps the raw NRC byte beside
 * its enum, and any other byte must map to a known positive service or the reply stays Unknown.
 * The DTC helpers skip the first payload byte and read groups of three code bytes plus one status
 * byte.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.format.toHexUpper
import com.welrivex.dashobd.obd.DtcParser

object UdsResponseParser {

    private const val NEGATIVE_RESPONSE_SID = 0x7F

    fun parse(bytes: ByteArray): UdsResponse {
        if (bytes.isEmpty()) return UdsResponse.Unknown(bytes)
        val first = bytes[0].toInt() and 0xFF
        return when {
            first == NEGATIVE_RESPONSE_SID -> {
                // A negative reply needs the marker, the request SID and the NRC, so shorter
                // frames become Unknown instead of throwing.
                if (bytes.size < 3) {
                    UdsResponse.Unknown(bytes)
                } else {
                    val requestSid = bytes[1].toInt() and 0xFF
                    val nrcByte = bytes[2].toInt() and 0xFF
                    UdsResponse.Negative(
                        UdsNegativeResponse(
                            requestSid = requestSid,
                            nrc = UdsNrc.fromCode(nrcByte),
                            nrcCode = nrcByte
                        )
                    )
                }
            }
            else -> {
                val service = UdsService.fromPositiveResponse(first)
                if (service == null) {
                    UdsResponse.Unknown(bytes)
                } else {
                    // Drops the response SID byte, so a one-byte reply gives an empty payload.
                    val payload = if (bytes.size > 1) bytes.copyOfRange(1, bytes.size) else ByteArray(0)
                    UdsResponse.Positive(service, payload)
                }
            }
        }
    }

    fun dtcCodeToString(code: Int): String {
        // Codes wider than two bytes are full three-byte UDS DTCs
        if (code > 0xFFFF) {
            return DtcParser.decodeUdsDtc((code ushr 16) and 0xFF, (code ushr 8) and 0xFF, code and 0xFF)
        }
        // The top two bits of the two-byte form pick the letter and the low 14 bits are the
        // number; for example, 0x4123 gives system 1 (C) and number 0x0123.
        val system = (code ushr 14) and 3
        val number = code and 0x3FFF
        val prefix = when (system) {
            0 -> "P"
            1 -> "C"
            2 -> "B"
            else -> "U"
        }
        return prefix + number.toHexUpper(4)
    }

    data class ParsedDtc(val code: String, val status: Int)

    fun parseDtcList(payload: ByteArray): List<Pair<Int, Int>> {
        if (payload.size < 5) return emptyList()
        return buildList {
            var i = 1
            // The loop runs only while a whole four-byte record remains, so a trailing partial
            // group is ignored; a 10-byte payload yields records at 1 and 5 and drops byte 9.
            while (i + 3 < payload.size) {
                val hi = payload[i].toInt() and 0xFF
                val mid = payload[i + 1].toInt() and 0xFF
                val lo = payload[i + 2].toInt() and 0xFF
                val status = payload[i + 3].toInt() and 0xFF
                // Packs the code bytes high byte first into one int, which is above 0xFFFF
                // whenever the high byte is nonzero.
                val code = (hi shl 16) or (mid shl 8) or lo
                add(code to status)
                i += 4
            }
        }
    }

    /**
     * Uses the same record walk as parseDtcList, but decodes each code to text at once through
     * DtcParser.
     */
    fun parseDtcRecords(payload: ByteArray): List<ParsedDtc> {
        if (payload.size < 5) return emptyList()
        return buildList {
            var i = 1
            while (i + 3 < payload.size) {
                val hi = payload[i].toInt() and 0xFF
                val mid = payload[i + 1].toInt() and 0xFF
                val lo = payload[i + 2].toInt() and 0xFF
                val status = payload[i + 3].toInt() and 0xFF
                add(
                    ParsedDtc(
                        code = DtcParser.decodeUdsDtc(hi, mid, lo),
                        status = status
                    )
                )
                i += 4
            }
        }
    }
}
