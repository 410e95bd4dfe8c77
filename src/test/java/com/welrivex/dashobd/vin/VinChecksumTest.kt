package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VinChecksumTest {

    @Test
    fun checkDigitFollowsTheWeightedSumModulo11() {
        // The textbook example: its check digit is X (remainder 10).
        assertEquals('X', VinChecksum.expectedCheckDigit("1M8GDM9AXKP042788"))
        assertEquals(VinChecksumStatus.Valid, VinChecksum.status("1M8GDM9AXKP042788"))
        assertEquals(VinChecksumStatus.Valid, VinChecksum.status("11111111111111111"))
        assertEquals(VinChecksumStatus.Valid, VinChecksum.status("1HGCM82633A004352"))
    }

    @Test
    fun oneChangedCharacterBreaksTheCheckDigit() {
        assertEquals(VinChecksumStatus.Invalid, VinChecksum.status("1M8GDM9A1KP042788"))
        assertEquals(VinChecksumStatus.Invalid, VinChecksum.status("1HGCM82633A004353"))
    }

    @Test
    fun vinsWithoutACheckDigitOrMalformedAreNotJudged() {
        // European VINs may carry a letter in position 9.
        assertEquals(VinChecksumStatus.NotApplicable, VinChecksum.status("WVWZZZ1KZAW000001"))
        assertNull(VinChecksum.status("1HGCM82633A00435"))
        assertNull(VinChecksum.status("1HGCM82633A00435O"))
        assertNull(VinChecksum.transliterate('I'))
        assertEquals(7, VinChecksum.transliterate('P'))
    }
}
