package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VinChecksumTest {

    @Test
    fun checkDigitIsTestedOnlyOnNorthAmericanVins() {
        assertEquals(VinChecksumStatus.Valid, VinChecksum.status("1M8GDM9AXKP042788"))
        assertEquals(VinChecksumStatus.Valid, VinChecksum.status("11111111111111111"))
        assertEquals(VinChecksumStatus.Invalid, VinChecksum.status("1M8GDM9A1KP042788"))
        assertEquals(VinChecksumStatus.NotApplicable, VinChecksum.status("WVWZZZ1JZXW000001"))
        assertNull(VinChecksum.status("1M8GDM9AXKP04278"))
        assertNull(VinChecksum.status("1M8GDM9AXKP04278O"))
    }
}
