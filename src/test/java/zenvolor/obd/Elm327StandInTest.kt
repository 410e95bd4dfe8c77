package zenvolor.obd

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.bt.WifiTcpTransport

/**
 * The app's real WiFi transport against the ELM327 stand-in: the stand-in's endpoint is saved as
 * the user's custom endpoint, then the app connects, initialises, reads a live PID, reads and
 * clears stored codes, and reads the VIN.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class Elm327StandInTest {

    @After
    fun resetCatalog() {
        PidCatalogLoader.reset()
    }

    @Test
    fun wifiTransportReadsPidCodesAndVinThenClearsCodes() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PidCatalogLoader.init(context)
        Elm327StandIn(vin = "WP0ZZZ99ZTS392124", storedCodes = listOf("P0301", "P0420")).use { adapter ->
            adapter.rpm = 1726
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            runBlocking { WifiTcpTransport.connect(context, candidate) }.use { transport ->
                assertTrue(AtInitSequence.run(transport) is AtInitResult.Success)

                val payload = ElmFrameParser.mode01Payload(transport.transact("010C"), 0x0C)!!
                val rpm = PidCatalogLoader.getByCommand().getValue("010C").decodeValue(payload)
                assertEquals(1726.0, rpm!!, 0.0)

                val stored = ElmFrameParser.mode03Payload(transport.transact("03"))
                assertEquals(listOf("P0301", "P0420"), Mode03DtcDecoder.decodePayload(stored))
                assertEquals(Mode04ClearResult.Cleared, Mode04Clearer.clearAndVerify(transport))
                assertTrue(adapter.storedCodes().isEmpty())

                // Headerless, spaced multi-frame reply: "014", "0: 49 02 01 ..", "1: ..".
                transport.transact("ATH0")
                transport.transact("ATS1")
                val vin = transport.transact("0902").split(Regex("\\s+"))
                    .filter { it.length == 2 && it.all { c -> c.isDigit() || c in 'A'..'F' } }.map { it.toInt(16) }
                assertEquals("WP0ZZZ99ZTS392124", vin.drop(vin.indexOf(0x49) + 3).map { it.toChar() }.joinToString(""))
            }
        }
    }

    @Test
    fun paddedMultiFrameAndFourByteOdometerRepliesDecode() {
        PidCatalogLoader.init(ApplicationProvider.getApplicationContext<Context>())
        // The last consecutive frame is padded to eight bytes; the padding is no PID.
        val raw = "7E8 10 0E 41 0C 1A F8 0D 20\r7E8 21 05 7B 0B 65 0F 48 11\r7E8 22 33 00 00 00 00 00 00\r\r>"
        val payloads = ElmFrameParser.mode01Payloads(raw, mapOf(0x0C to 2, 0x0D to 1, 0x05 to 1, 0x0B to 1, 0x0F to 1, 0x11 to 1))
        assertEquals(listOf(0x1A, 0xF8), payloads[0x0C])
        assertEquals(listOf(0x33), payloads[0x11])
        // PID A6 is four bytes in tenths of a kilometre.
        assertEquals(12345, VehicleMileageReader.parseMode01DistanceKm("41 A6 00 01 E2 40", 0xA6))
    }
}
