package com.welrivex.dashobd.obd

import com.welrivex.dashobd.diagnostics.ModuleProber
import com.welrivex.dashobd.diagnostics.ProbeCause
import com.welrivex.dashobd.uds.UdsResponseParser
import com.welrivex.dashobd.vehicle.VehicleModule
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

    @Test
    fun headerlessMultiFrameRepliesDecodeWithOrWithoutSpaces() {
        // A length line, then indexed lines, as an adapter with headers off prints them.
        val codes = listOf("P0133", "P0244", "P0355", "P0466")
        assertEquals(codes, ObdDtcResponseParser.decode("00A\r0: 43 04 01 33 02 44\r1: 03 55 04 66 00 00 00\r\r>", 0x43))
        assertEquals(codes, ObdDtcResponseParser.decode("00A\r0:430401330244\r1:03550466000000\r\r>", 0x43))
    }

    @Test
    fun aCodeByteOf7FAfterThePositiveServiceIsNoNegativeResponse() {
        val module = VehicleModule("bcm", "BCM", "726", "72E", protocol = "UDS")
        val uds = ModuleProber.classify(module, "59 02 FF 01 7F 00 08\r\r>", uds = true)
        assertEquals(ProbeCause.OK, uds.cause)
        assertEquals(listOf("P017F"), uds.dtcs)
        val obd = ModuleProber.classify(module.copy(protocol = "ISO_TP_CAN_11BIT"), "43 02 01 7F 04 20\r\r>", uds = false)
        assertEquals(listOf("P017F", "P0420"), obd.dtcs)
        // A reply that starts with 7F is still the module's refusal.
        assertEquals(ProbeCause.VEHICLE, ModuleProber.classify(module, "7F 19 31\r\r>", uds = true).cause)
    }
}
