package zenvolor.ui.modules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.uds.UniversalUdsScanner
import com.welrivex.dashobd.vehicle.VehicleModule
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.bt.ObdTransportDiagnosticBridge
import zenvolor.bt.WifiTcpTransport

/**
 * The module scan's UDS channel over the app's ELM327 bridge and WiFi transport against the
 * stand-in: with CAN formatting off the channel frames the request itself (single frame with its
 * PCI), and the engine ECU's answer for three codes comes back as a first frame and consecutive
 * frames, which the channel checks as one ISO-TP message and the scanner decodes into the codes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class UdsElm327ChannelStandInTest {

    @Test
    fun multiFrameDtcAnswerIsJoinedAndDecoded() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Elm327StandIn(storedCodes = listOf("P0301", "P0420", "P0171")).use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            runBlocking { WifiTcpTransport.connect(context, candidate) }.use { transport ->
                val elm = Elm327Adapter(
                    ObdTransportDiagnosticBridge(transport, TransportType.WIFI),
                    AdapterCapabilityProfile(TransportType.WIFI, null, null, supportsElmAt = true),
                )
                // The firewall admits only headers and CAN formatting of the scan's adapter set-up.
                val report = runBlocking {
                    UniversalUdsScanner(UdsElm327Channel(elm))
                        .scanModules(listOf(VehicleModule("ecm", "Engine", "7E0", "7E8")), listOf("ATH1", "ATCAF0"))
                }
                assertEquals(listOf("P0301", "P0420", "P0171"), report.results.single().faults.map { it.code })
                assertTrue(adapter.received.contains("03 19 02 FF 00 00 00 00"))
            }
        }
    }
}
