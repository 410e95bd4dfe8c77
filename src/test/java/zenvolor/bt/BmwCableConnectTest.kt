package zenvolor.bt

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import kdcan.standin.KDcanCableStandIn
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import standin.AccountBackendStandIn
import zenvolor.MainActivity
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn
import zenvolor.ediabas.bindInAppEdiabasHost
import zenvolor.ediabas.data.EdiabasCorpusImportController
import zenvolor.ediabas.e70Corpus
import zenvolor.report.DiagnosticEventLog

/**
 * A BMW K+D-CAN cable (FTDI), detected on the dashboard and connected there, its bytes carried to the cable stand-in by
 * [UsbStandInConnection]: it answers no ELM327 prompt, is proven natively and polled over its link,
 * the dashboard showing no values until the BMW EDIABAS data is imported, then the engine speed the
 * EDIABAS runtime reads from the cable's DME. MODULES (PLUS) gives the first commit's answer for a native link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [UsbStandInConnection::class])
class BmwCableConnectTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** BMW EDIABAS data whose live binding reads the DME's engine speed (identifier 4000) as RPM. */
    private fun corpus() = e70Corpus(
        tmp.newFolder(),
        """
        live.sgbd=d_motor
        live.group=d_0012
        live.job=STATUS_LESEN
        live.arguments=4000
        live.operationId=bmw.ediabas.live-data
        live.readOnlyEvidence=reads engine speed
        live.field.0.name=STAT_4000_WERT
        live.field.0.command=010C
        live.field.0.rawType=INTEGER
        live.field.0.rawUnit=rpm
        live.field.0.normalizedUnit=rpm
        live.field.0.scale=1
        live.field.0.offset=0
        """.trimIndent(),
    )

    @Test
    fun bmwCableConnectsAndTheDashboardShowsTheEngineSpeedReadOverIt() {
        // A 2010 X5 (E70) in car settings and the in-app EDIABAS host bound.
        saveVehicleOverride(context, VehicleOverride(year = 2010, make = "BMW", model = "X5"))
        bindInAppEdiabasHost(context)
        KDcanCableStandIn().use { cable ->
            cable.setData(0x12, 0x4000, 1500)
            UsbStandInConnection.attach(context, "/dev/bus/usb/001/002", UsbStandInConnection.FTDI_VENDOR_ID, 0x6001, cable.port)
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("USB OBD Adapter (Ftdi)")
                compose.onNodeWithText("CONNECT").performClick()
                // Without the BMW data the session polls with no values, and says so once.
                compose.waitUntil(30_000) {
                    "BMW EDIABAS live values unavailable" in DiagnosticEventLog.recentEvents().joinToString()
                }
                assertTrue(ConnectionRepositoryHolder.repository.state.value is ConnectionState.Polling)
                assertTrue(ConnectionRepositoryHolder.repository.liveValues.value.isEmpty())
                assertTrue(EdiabasCorpusImportController(ConnectionRepositoryHolder.ediabasDataStore).import(corpus()).succeeded)
                waitForText("1500")
                assertTrue(ConnectionRepositoryHolder.repository.hasCurrentNativeBmwTransport())
                cable.setData(0x12, 0x4000, 2100)
                waitForText("2100")
                assertTrue(cable.received.contains("12: 22 40 00"))
                // MODULES over the cable: there is no native module discovery.
                signUpOnStandIn(context, account, "x5@example.com").grantOnStandIn(account, "x5@example.com", ZenvoLorFeature.ADVANCED_MODULE_READING)
                compose.onNodeWithText("MODULES").performScrollTo().performClick()
                compose.onNodeWithText("SCAN MODULES").performClick()
                waitForText("Task 11 native module discovery is unavailable.")
            }
        }
    }

    companion object {
        private lateinit var account: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { account = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(account)
    }
}
