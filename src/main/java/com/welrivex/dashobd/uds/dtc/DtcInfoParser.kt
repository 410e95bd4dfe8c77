package com.welrivex.dashobd.uds.dtc

import com.welrivex.dashobd.obd.DtcParser

/**
 * Parses the body of a UDS 0x19 positive reply into a typed result.
 *
 * The layout is chosen by the sub-function's [DtcResponseShape]. Record data is carried opaque; its field layout is
 * not decoded here.
 */
object DtcInfoParser {

    /**
     * [payload] is the reply body after the 0x19 echo (so its first byte is the `subfunction` echo). Returns a typed
     * report or null if the bytes are missing, truncated or shaped unexpectedly.
     */
    fun parse(subfunction: DtcSubfunction, payload: ByteArray): Any? {
        // Mask to 0..255 because Kotlin bytes are signed, so 0xAF would otherwise read as -81 and
        // corrupt the shifts and DTC decoding. A memory-selection or functional-group byte after the
        // echo is dropped, so the shape's layout starts right after the echo.
        val b = payload.map { it.toInt() and 0xFF }.let { if (subfunction.hasSelectorByte) it.take(1) + it.drop(2) else it }
        if (b.isEmpty()) return null
        return when (subfunction.shape) {
            DtcResponseShape.COUNT -> parseCount(b)
            DtcResponseShape.DTC_LIST -> parseDtcList(b)
            DtcResponseShape.WWH_DTC_LIST -> parseDtcList(b, headerSize = 3)
            DtcResponseShape.SEVERITY_LIST -> parseSeverityList(b)
            DtcResponseShape.WWH_SEVERITY_LIST -> parseSeverityList(b, headerSize = 4, recordSize = 5)
            DtcResponseShape.RECORD -> parseRecord(subfunction, b)
        }
    }

    /** echo, mask, formatId, count hi, count lo — at least 5 bytes. */
    private fun parseCount(b: List<Int>): DtcCountReport? {
        if (b.size < 5) return null
        // Count is big-endian: hi 0x01, lo 0x2C gives 300.
        return DtcCountReport(
            statusAvailabilityMask = b[1],
            dtcFormatId = b[2],
            count = (b[3] shl 8) or b[4]
        )
    }

    /**
     * echo, mask (and, in WWH-OBD replies, the format id: [headerSize] 3), then N × `[DTC hi mid lo, status]`.
     * N is inferred from the remaining length; a length that is not a multiple of 4 gives null.
     */
    private fun parseDtcList(b: List<Int>, headerSize: Int = 2): DtcListReport? {
        if (b.size < headerSize) return null
        val body = b.drop(headerSize)
        // Any 1 to 3 leftover bytes reject the whole reply rather than yielding a partial list.
        if (body.size % 4 != 0) return null
        val records = body.chunked(4).map { c ->
            DtcRecord(
                code = DtcParser.decodeUdsDtc(c[0], c[1], c[2]),
                status = DtcStatus(c[3])
            )
        }
        // An empty body is valid and gives an empty record list.
        return DtcListReport(statusAvailabilityMask = b[1], records = records)
    }

    /**
     * echo, mask, then N × `[severity, functionalUnit, DTC hi mid lo, status]` (6 bytes each); a trailing partial record is
     * dropped. WWH-OBD replies ([headerSize] 4, [recordSize] 5) carry a severity mask and format id after the mask, and
     * records without the functional unit.
     */
    private fun parseSeverityList(b: List<Int>, headerSize: Int = 2, recordSize: Int = 6): DtcSeverityReport? {
        if (b.size < headerSize) return null
        val body = b.drop(headerSize)
        // Unlike the DTC list, a short tail is tolerated: a 14-byte body yields two records and
        // the last 2 bytes are ignored.
        val records = body.chunked(recordSize).filter { it.size == recordSize }.map { c ->
            val d = recordSize - 5 // 1 when a functional unit follows the severity
            DtcSeverityRecord(
                severity = c[0],
                functionalUnit = if (d == 1) c[1] else null,
                code = DtcParser.decodeUdsDtc(c[1 + d], c[2 + d], c[3 + d]),
                status = DtcStatus(c[4 + d])
            )
        }
        return DtcSeverityReport(statusAvailabilityMask = b[1], records = records)
    }

    /**
     * Sub-functions with a leading DTC start `[DTC hi mid lo, status]`, followed by opaque record data. The others
     * carry only opaque data after the echo.
     */
    private fun parseRecord(subfunction: DtcSubfunction, b: List<Int>): DtcRecordReport? {
        val body = b.drop(1) // drop the sub-function echo
        if (subfunction.hasLeadingDtc) {
            // DTC hi, mid, lo, status, then opaque data.
            if (body.size < 4) return null
            val code = DtcParser.decodeUdsDtc(body[0], body[1], body[2])
            val status = DtcStatus(body[3])
            // Record data may be empty when the reply ends right after the status byte.
            return DtcRecordReport(code, status, body.drop(4).map { it.toByte() }.toByteArray())
        }
        return DtcRecordReport(null, null, body.map { it.toByte() }.toByteArray())
    }
}
