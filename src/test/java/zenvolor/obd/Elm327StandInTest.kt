package zenvolor.obd

import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.Socket

/**
 * The ELM327 stand-in over TCP, answers read back with the app's prompt buffer, PID catalog
 * (the bundled pid_catalog.json asset) and DTC decoder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class Elm327StandInTest {

    @After
    fun resetCatalog() {
        PidCatalogLoader.reset()
    }

    /** Sends one command and reads up to the '>' prompt; returns the data bytes of the reply. */
    private fun Socket.request(command: String): List<Int> {
        getOutputStream().write("$command\r".toByteArray(Charsets.US_ASCII))
        val buffer = PromptResponseBuffer()
        val chunk = ByteArray(256)
        var reply: String? = null
        while (reply == null) {
            val count = getInputStream().read(chunk)
            check(count > 0) { "adapter closed the link" }
            reply = buffer.append(chunk.copyOf(count))
        }
        return reply.removeSuffix(">").trim().split(Regex("\\s+"))
            .filter { token -> token.length == 2 && token.all { it.isDigit() || it in 'A'..'F' } }
            .map { it.toInt(16) }
    }

    private fun Socket.initialize() {
        for (command in listOf("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP0")) {
            getOutputStream().write("$command\r".toByteArray(Charsets.US_ASCII))
            val buffer = PromptResponseBuffer()
            val chunk = ByteArray(64)
            while (buffer.append(chunk.copyOf(getInputStream().read(chunk))) == null) Unit
        }
    }

    @Test
    fun liveRpmDecodesThroughTheBundledPidCatalog() {
        PidCatalogLoader.init(ApplicationProvider.getApplicationContext())
        Elm327StandIn().use { adapter ->
            adapter.rpm = 1726
            Socket("127.0.0.1", adapter.port).use { link ->
                link.initialize()
                val reply = link.request("010C")
                assertEquals(listOf(0x41, 0x0C), reply.take(2))
                val rpm = PidCatalogLoader.getByCommand().getValue("010C").decodeValue(reply.drop(2))
                assertEquals(1726.0, rpm!!, 0.0)
            }
        }
    }

    @Test
    fun storedCodesAreReadThenClearedByMode04WhilePendingListFollows() {
        Elm327StandIn(storedCodes = listOf("P0301", "P0420", "C1234"), pendingCodes = listOf("P0133")).use { adapter ->
            Socket("127.0.0.1", adapter.port).use { link ->
                link.initialize()
                // Three codes need a multi-frame reply: length line, then numbered frames.
                val stored = link.request("03")
                val codes = Mode03DtcDecoder.decodePayload(stored.dataAfterFrameHeaders(0x43).drop(2))
                assertEquals(listOf("P0301", "P0420", "C1234"), codes)
                assertEquals(listOf("P0133"), Mode03DtcDecoder.decodePayload(link.request("07").drop(2)))

                assertEquals(listOf(0x44), link.request("04"))
                assertEquals(listOf(0x43, 0x00), link.request("03"))
                assertEquals(listOf(0x47, 0x00), link.request("07"))
                assertTrue(adapter.storedCodes().isEmpty())
            }
        }
    }

    @Test
    fun vinIsReadFromMode09MultiFrameReply() {
        Elm327StandIn(vin = "WP0ZZZ99ZTS392124").use { adapter ->
            Socket("127.0.0.1", adapter.port).use { link ->
                link.initialize()
                val data = link.request("0902").dataAfterFrameHeaders(0x49)
                assertEquals(listOf(0x49, 0x02, 0x01), data.take(3))
                assertEquals("WP0ZZZ99ZTS392124", data.drop(3).map { it.toChar() }.joinToString(""))
            }
        }
    }

    /**
     * Headerless multi-frame replies come as "014", "0: ..", "1: ..": drops the length line and
     * the frame numbers, returning the message from its response SID on.
     */
    private fun List<Int>.dataAfterFrameHeaders(sid: Int): List<Int> = drop(indexOf(sid))
}
