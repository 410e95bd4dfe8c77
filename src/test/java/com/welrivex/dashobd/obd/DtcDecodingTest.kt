package com.welrivex.dashobd.obd

import com.welrivex.dashobd.uds.UdsResponseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DtcDecodingTest {

    @Test
    fun twoByteCodesTakeTheirLetterFromTheTopBits() {
        assertEquals("P0133", UdsResponseParser.dtcCodeToString(0x0133))
        assertEquals("C0123", UdsResponseParser.dtcCodeToString(0x4123))
        assertEquals("B1234", UdsResponseParser.dtcCodeToString(0x9234))
        assertEquals("U0100", UdsResponseParser.dtcCodeToString(0xC100))
        // Wider codes are three-byte UDS DTCs; a non-zero failure-type byte becomes a suffix.
        assertEquals("P0420-11", UdsResponseParser.dtcCodeToString(0x042011))
    }

    @Test
    fun mode03LegacyAndCanRepliesDecodeAndSkipPadding() {
        assertEquals(listOf("P0133", "P0420"), ObdDtcResponseParser.decode("43 01 33 04 20 00 00", 0x43))
        // CAN with headers: count byte 02, then two pairs.
        assertEquals(listOf("P0300", "C0035"), ObdDtcResponseParser.decode("7E8 06 43 02 03 00 40 35", 0x43))
        assertEquals(emptyList<String>(), ObdDtcResponseParser.decode("7E8 02 43 00", 0x43))
    }

    @Test
    fun noDataAndWrongServiceGiveNoCodes() {
        assertEquals(ObdDtcResponseParser.Outcome.NoPositiveResponse, ObdDtcResponseParser.decodeDetailed("NO DATA", 0x43))
        assertNull(ObdDtcResponseParser.decode("47 01 33", 0x43))
        // A count larger than the pairs that follow is malformed, not an empty list.
        assertEquals(ObdDtcResponseParser.Outcome.Malformed, ObdDtcResponseParser.decodeDetailed("7E8 04 43 03 01 33", 0x43))
    }
}
