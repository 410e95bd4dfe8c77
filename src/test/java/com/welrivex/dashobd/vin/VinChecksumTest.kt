/*
 * Checks VinChecksum against known VINs. The ninth-position check digit must equal the weighted
 * sum of the transliterated characters modulo 11, with a remainder of 10 written as X. Only VINs
 * starting 1-5 are judged, and malformed input yields null.
 */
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
        // For all ones, the weights 8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2 sum to 89. Since 89 mod 11
        // is 1, the ninth character matches.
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
        // Only North American VINs (first character 1-5) must carry a check digit.
        assertEquals(VinChecksumStatus.NotApplicable, VinChecksum.status("WVWZZZ1KZAW000001"))
        assertEquals(VinChecksumStatus.NotApplicable, VinChecksum.status("WBA3A5C51CF256985".replaceRange(8, 9, "7")))
        // The ninth character here is Z, which cannot be a check digit, so the VIN is not judged.
        assertEquals(VinChecksumStatus.NotApplicable, VinChecksum.status("1HGCM826Z3A004352"))
        assertNull(VinChecksum.status("1HGCM82633A00435"))
        assertNull(VinChecksum.status("1HGCM82633A00435O"))
        assertNull(VinChecksum.transliterate('I'))
        assertEquals(7, VinChecksum.transliterate('P'))
    }
}
