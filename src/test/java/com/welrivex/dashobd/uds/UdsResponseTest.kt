/*
 * Tests the UDS layer on byte arrays and on scripted adapter text. UdsResponseParser sorts raw
 * replies into positive, negative or unknown results. UdsClient sends a request through a
 * UdsChannel and waits out response-pending replies. DtcInfoParser reads several
 * ReadDTCInformation layouts, and FordModuleReader reads a module described in JSON.
 * ScriptedChannel hands out its replies strictly in order, one per request or continuation read,
 * and records only the request strings.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.ford.FordModuleDatabase
import com.welrivex.dashobd.ford.FordModuleReader
import com.welrivex.dashobd.ford.FordReadStatus
import com.welrivex.dashobd.uds.dtc.DtcInfoParser
import com.welrivex.dashobd.uds.dtc.DtcListReport
import com.welrivex.dashobd.uds.dtc.DtcRecordReport
import com.welrivex.dashobd.uds.dtc.DtcSeverityReport
import com.welrivex.dashobd.uds.dtc.DtcSubfunction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UdsResponseTest {

    /**
     * toByte keeps the low 8 bits, so 0xF1 becomes -15. This lets hex literals above 0x7F be
     * written as they are.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun positiveResponseDropsTheResponseSid() {
        // 0x62 is the positive response SID for ReadDataByIdentifier (0x22 + 0x40). Only the bytes
        // after it form the payload.
        val parsed = UdsResponseParser.parse(bytes(0x62, 0xF1, 0x90, 0x41))
        assertEquals(UdsResponse.Positive(UdsService.READ_DATA_BY_IDENTIFIER, bytes(0xF1, 0x90, 0x41)), parsed)
    }

    @Test
    fun negativeResponseKeepsServiceAndRawNrc() {
        // 0x7F marks a negative response. The next byte echoes the rejected service (0x19), and
        // the last byte is the NRC, here 0x31 requestOutOfRange.
        val negative = (UdsResponseParser.parse(bytes(0x7F, 0x19, 0x31)) as UdsResponse.Negative).response
        assertEquals(0x19, negative.requestSid)
        assertEquals(UdsNrc.REQUEST_OUT_OF_RANGE, negative.nrc)
        assertEquals(0x31, negative.nrcCode)
        // An NRC with no named entry still reads as a code.
        val unknown = (UdsResponseParser.parse(bytes(0x7F, 0x22, 0x93)) as UdsResponse.Negative).response
        assertNull(unknown.nrc)
        assertEquals("Unknown NRC 0x93", unknown.description)
        assertTrue((UdsResponseParser.parse(bytes(0x7F, 0x31, 0x78)) as UdsResponse.Negative).response.isResponsePending)
    }

    @Test
    fun shortNegativeEmptyOrUnknownSidIsUnknown() {
        // All three inputs come back as Unknown wrapping the same array: an empty reply, a
        // negative reply missing its NRC byte, and a first byte that matches no response SID.
        listOf(bytes(), bytes(0x7F, 0x19), bytes(0x55, 0x01)).forEach { raw ->
            assertEquals(UdsResponse.Unknown(raw), UdsResponseParser.parse(raw))
        }
    }

    @Test
    fun clientWaitsThroughResponsePendingThenReturnsThePositivePayload() = runBlocking {
        // Each reply is a CAN ID followed by an ISO-TP single frame. PCI 03 carries 7F 19 78
        // (responsePending), then PCI 07 carries 59 02 FF 01 23 45 09, where 0x59 is the positive
        // answer to 0x19.
        val channel = ScriptedChannel("7E8 03 7F 19 78", "7E8 07 59 02 FF 01 23 45 09")
        val tx = UdsClient(channel).requestDetailed(
            command = UdsCommand.readDtcByStatusMask(0xFF.toByte()),
            addressingContext = UdsAddressingContext.physical11("7E0", "7E8"),
        )
        val positive = tx.result as UdsResult.Positive
        assertEquals(UdsService.READ_DTC_INFORMATION, positive.service)
        assertArrayEquals(bytes(0x02, 0xFF, 0x01, 0x23, 0x45, 0x09), positive.payload)
        // The pending reply is followed by a continuation read, not a resend, so channel.requests
        // holds only 19 02 FF.
        assertEquals(1, tx.physicalRequestCount)
        assertEquals(1, tx.continuationReadCount)
        assertEquals("7E8", tx.metadata.responder)
        assertEquals(listOf("19 02 FF"), channel.requests)
    }

    @Test
    fun clientReportsNegativesElmTextAndUnexpectedResponders() = runBlocking {
        val addressing = UdsAddressingContext.physical11("7E0", "7E8")
        val command = UdsCommand.readDtcByStatusMask()
        val negative = UdsClient(ScriptedChannel("7E8 03 7F 19 11")).requestDetailed(command, addressingContext = addressing)
        assertEquals(0x11, (negative.result as UdsResult.Negative).response.nrcCode)
        val noData = UdsClient(ScriptedChannel("NO DATA")).requestDetailed(command, addressingContext = addressing)
        // Adapter text such as NO DATA is not parsed as bytes; it maps to an ELM outcome.
        assertEquals(ElmDiagnosticOutcome.NO_DATA, (noData.result as UdsResult.ElmTextOutcome).outcome)
        val stranger = UdsClient(ScriptedChannel("7E9 03 59 02 FF")).requestDetailed(command, addressingContext = addressing)
        // A reply from 7E9 is rejected when 7E8 was expected, even though its bytes form a valid
        // positive response.
        assertEquals(UdsTransportFailure.UNEXPECTED_RESPONDER, (stranger.result as UdsResult.TransportFailure).failure)
    }

    @Test
    fun dtcRecordsDecodeThreeByteCodesWithStatus() {
        // The leading 0x02 is followed directly by two 4-byte records, each made of three DTC
        // bytes and a status byte. The top two bits of the first byte pick the letter: 00 gives P
        // and 11 gives U. So 01 23 45 reads P0123 with suffix -45, while C1 00 00 reads U0100 and
        // gets no suffix because its third byte is zero.
        val records = UdsResponseParser.parseDtcRecords(bytes(0x02, 0x01, 0x23, 0x45, 0x09, 0xC1, 0x00, 0x00, 0x08))
        assertEquals(
            listOf(UdsResponseParser.ParsedDtc("P0123-45", 0x09), UdsResponseParser.ParsedDtc("U0100", 0x08)),
            records,
        )
    }

    @Test
    fun userMemoryAndWwhObdRepliesSkipTheirHeaderBytes() {
        // 0x17: memory selection 0x11, mask 0xFF, one record.
        val user = DtcInfoParser.parse(DtcSubfunction.REPORT_USER_DEF_MEMORY_DTC_BY_STATUS_MASK, bytes(0x17, 0x11, 0xFF, 0x01, 0x23, 0x45, 0x09)) as DtcListReport
        assertEquals(listOf("P0123-45" to 0x09), user.records.map { it.code to it.status.raw })
        assertEquals(0xFF, user.statusAvailabilityMask)
        // 0x19: memory selection, then the DTC and its status, then ext data.
        val ext = DtcInfoParser.parse(DtcSubfunction.REPORT_USER_DEF_MEMORY_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER, bytes(0x19, 0x11, 0x01, 0x23, 0x45, 0x09, 0x01, 0x05)) as DtcRecordReport
        // The status byte follows the DTC, and every byte after it is kept unparsed as recordData.
        assertEquals("P0123-45" to 0x09, ext.code to ext.status?.raw)
        assertArrayEquals(bytes(0x01, 0x05), ext.recordData)
        // 0x42: functional group 0x33, status mask, severity mask, format, one 5-byte record.
        val wwh = DtcInfoParser.parse(DtcSubfunction.REPORT_WWH_OBD_DTC_BY_MASK_RECORD, bytes(0x42, 0x33, 0xFF, 0xE0, 0x04, 0x20, 0x01, 0x23, 0x45, 0x09)) as DtcSeverityReport
        // Inside the record, the severity byte (0x20) comes before the three DTC bytes, and the
        // status byte closes it.
        assertEquals(listOf(Triple(0x20, "P0123-45", 0x09)), wwh.records.map { Triple(it.severity, it.code, it.status.raw) })
        // 0x55: functional group, status mask, format, one record.
        val permanent = DtcInfoParser.parse(DtcSubfunction.REPORT_WWH_OBD_DTC_WITH_PERMANENT_STATUS, bytes(0x55, 0x33, 0xFF, 0x04, 0x01, 0x23, 0x45, 0x09)) as DtcListReport
        assertEquals(listOf("P0123-45" to 0x09), permanent.records.map { it.code to it.status.raw })
    }

    @Test
    fun fordModuleOnTwentyNineBitAddressesReadsCompactHeaderedReply() = runBlocking {
        val module = FordModuleDatabase.parse(
            "{\"modules\":[{\"id\":\"PCM\",\"name\":\"PCM\",\"network\":\"HS_CAN\",\"requestAddress\":\"18DA10F1\",\"responseAddress\":\"18DAF110\"}]}",
        ).modules.single()
        // The 29-bit header 18DAF110 runs straight into the frame with no spaces, and the reply
        // still yields the single code P0123-45.
        val result = FordModuleReader(ScriptedChannel("18DAF110075902FF01234509")).read(module, emptyList())
        assertEquals(FordReadStatus.OK, result.status)
        assertEquals(listOf("P0123-45"), result.dtcs.map { it.code })
    }

    /** Answers each request, or continuation read, with the next scripted reply. */
    private class ScriptedChannel(vararg replies: String) : UdsChannel {
        /**
         * Running out of replies makes removeFirst throw NoSuchElementException.
         */
        private val replies = ArrayDeque(replies.toList())
        val requests = mutableListOf<String>()

        /**
         * Setup commands always answer OK and are not recorded.
         */
        override suspend fun command(command: String, timeoutMs: Long): String = "OK"

        override suspend fun requestWithFlowControl(request: String, flowControl: String, readTimeoutMs: Long): String {
            requests += request
            return replies.removeFirst()
        }

        override suspend fun awaitResponseWithFlowControl(flowControl: String, readTimeoutMs: Long): String =
            replies.removeFirst()
    }
}
