package com.welrivex.dashobd.uds

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UdsResponseTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun positiveResponseDropsTheResponseSid() {
        val parsed = UdsResponseParser.parse(bytes(0x62, 0xF1, 0x90, 0x41))
        assertEquals(UdsResponse.Positive(UdsService.READ_DATA_BY_IDENTIFIER, bytes(0xF1, 0x90, 0x41)), parsed)
    }

    @Test
    fun negativeResponseKeepsServiceAndRawNrc() {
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
        listOf(bytes(), bytes(0x7F, 0x19), bytes(0x55, 0x01)).forEach { raw ->
            assertEquals(UdsResponse.Unknown(raw), UdsResponseParser.parse(raw))
        }
    }

    @Test
    fun clientWaitsThroughResponsePendingThenReturnsThePositivePayload() = runBlocking {
        val channel = ScriptedChannel("7E8 03 7F 19 78", "7E8 07 59 02 FF 01 23 45 09")
        val tx = UdsClient(channel).requestDetailed(
            command = UdsCommand.readDtcByStatusMask(0xFF.toByte()),
            addressingContext = UdsAddressingContext.physical11("7E0", "7E8"),
        )
        val positive = tx.result as UdsResult.Positive
        assertEquals(UdsService.READ_DTC_INFORMATION, positive.service)
        assertArrayEquals(bytes(0x02, 0xFF, 0x01, 0x23, 0x45, 0x09), positive.payload)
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
        assertEquals(ElmDiagnosticOutcome.NO_DATA, (noData.result as UdsResult.ElmTextOutcome).outcome)
        val stranger = UdsClient(ScriptedChannel("7E9 03 59 02 FF")).requestDetailed(command, addressingContext = addressing)
        assertEquals(UdsTransportFailure.UNEXPECTED_RESPONDER, (stranger.result as UdsResult.TransportFailure).failure)
    }

    @Test
    fun dtcRecordsDecodeThreeByteCodesWithStatus() {
        val records = UdsResponseParser.parseDtcRecords(bytes(0x02, 0x01, 0x23, 0x45, 0x09, 0xC1, 0x00, 0x00, 0x08))
        assertEquals(
            listOf(UdsResponseParser.ParsedDtc("P0123-45", 0x09), UdsResponseParser.ParsedDtc("U0100", 0x08)),
            records,
        )
    }

    /** Answers each request, or continuation read, with the next scripted reply. */
    private class ScriptedChannel(vararg replies: String) : UdsChannel {
        private val replies = ArrayDeque(replies.toList())
        val requests = mutableListOf<String>()

        override suspend fun command(command: String, timeoutMs: Long): String = "OK"

        override suspend fun requestWithFlowControl(request: String, flowControl: String, readTimeoutMs: Long): String {
            requests += request
            return replies.removeFirst()
        }

        override suspend fun awaitResponseWithFlowControl(flowControl: String, readTimeoutMs: Long): String =
            replies.removeFirst()
    }
}
