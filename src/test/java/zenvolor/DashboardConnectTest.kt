package zenvolor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.net.ServerSocket
import zenvolor.bt.AdapterFamilyFingerprint
import zenvolor.bt.AdapterInstanceId
import zenvolor.bt.AdapterPollingCapabilityManager
import zenvolor.bt.AdapterRouteKey
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AutoConnectProcessState
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.bt.ConservativePollingBudget
import zenvolor.bt.InMemoryAdapterPollingProfileStore
import zenvolor.bt.LearnedPollingCapacity
import zenvolor.bt.PollingMode
import zenvolor.bt.PollingRequestObservation
import zenvolor.bt.WifiTcpTransport

/**
 * The dashboard from the app's start: the ELM327 stand-in's host:port is added by hand as the
 * custom Wi-Fi endpoint (a malformed one is refused in that dialog) and picked in the adapter picker;
 * CONNECT shows its live RPM (and reads its stored code), ADAPTER PERFORMANCE its ATI answer,
 * DISCONNECT ends the session. A saved selection is restored at start and connected
 * automatically; after a failed connect, RETRY connects again. ADAPTER VOLTAGE shows the adapter's
 * ATRV answer; a car whose ECUs go to sleep shows the vehicle-lost state, and its wake brings back
 * live values. Adapter performance sets the polling mode and adds a Wi-Fi slot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DashboardConnectTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun handAddedWifiStandInConnectsShowsLiveValuesAndDisconnects() {
        Elm327StandIn(storedCodes = listOf("P0301")).use { adapter ->
            adapter.rpm = 1726
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("No adapter connected")
                compose.onNodeWithTag("settings-button").performClick()
                compose.onNodeWithText("CHANGE ADAPTER").performClick()
                compose.onNodeWithText("ADD MANUALLY").performClick()
                compose.onAllNodesWithText("WIFI").onLast().performClick()
                // A refused endpoint is said in the dialog where it is typed; a saved one clears it.
                compose.onNodeWithText("192.168.0.10:35000").performTextReplacement("notaport")
                compose.onAllNodesWithText("Save").onLast().performClick()
                waitForText("Invalid WiFi endpoint: notaport")
                compose.onNodeWithText("notaport").performTextReplacement(adapter.endpoint)
                compose.onAllNodesWithText("Save").onLast().performClick()
                waitForText(adapter.endpoint)
                compose.onNodeWithText("Invalid WiFi endpoint", substring = true).assertDoesNotExist()
                compose.onAllNodesWithText("ELM327 WiFi (Custom)").onLast().performClick()
                waitForText("CONNECT")
                compose.onNodeWithText("CLOSE").performClick()

                compose.onNodeWithText("CONNECT").performClick()
                waitForText("1726", substring = true)
                // ADAPTER PERFORMANCE names the adapter by its answer to ATI.
                compose.onNodeWithTag("settings-button").performClick()
                compose.onNodeWithText("ADAPTER PERFORMANCE").performScrollTo().performClick()
                waitForText("ELM327 v1.5", substring = true)
                compose.onNodeWithText("Close").performSemanticsAction(SemanticsActions.OnClick)
                compose.onNodeWithText("CLOSE").performClick()
                // DashboardContent draws no codes panel (DashboardState.diagnostic* is read by nothing yet).
                assertEquals(listOf("P0301"), ConnectionRepositoryHolder.repository.dtcCodes.value)
                compose.onNodeWithText("DISCONNECT").performClick()
                waitForText("CONNECT")
                assertEquals(ConnectionState.Disconnected, ConnectionRepositoryHolder.repository.state.value)
            }
        }
    }

    @Test
    fun savedSelectionAutoConnectsAndRetriesAfterAFailedConnect() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val port = ServerSocket(0).use { it.localPort }
        val endpoint = "127.0.0.1:$port"
        WifiTcpTransport.saveCustomEndpoint(context, endpoint)
        AdapterSelectionStore(context).save(WifiTcpTransport.id, endpoint)
        AutoConnectProcessState.resetForExplicitRetry()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Nothing listens yet: the restored adapter's automatic connect fails.
            waitForText("RETRY")
            Elm327StandIn(port = port).use {
                compose.onNodeWithText("RETRY").performClick()
                waitForText("DISCONNECT")
                compose.onNodeWithText("DISCONNECT").performClick()
                waitForText("CONNECT")
            }
        }
    }

    @Test
    fun sleepingCarShowsVehicleLostAndItsWakeBringsBackLiveValues() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Elm327StandIn().use { adapter ->
            adapter.rpm = 1726
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            AdapterSelectionStore(context).save(WifiTcpTransport.id, adapter.endpoint)
            AutoConnectProcessState.resetForExplicitRetry()
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("1726", substring = true)
                // ADAPTER VOLTAGE shows the stand-in's ATRV answer (13.90V) where it showed "-- V".
                waitForText("13.9 V")
                compose.waitUntil(15_000) { compose.onAllNodesWithText("-- V").fetchSemanticsNodes().isEmpty() }
                adapter.asleep = true
                waitForText("Adapter connected; waiting for vehicle ECU to wake", substring = true)
                adapter.rpm = 2345
                adapter.asleep = false
                waitForText("2345", substring = true)
                compose.onNodeWithText("DISCONNECT").performScrollTo().performClick()
                waitForText("CONNECT")
            }
        }
    }

    @Test
    fun adapterPerformanceSetsPollingModeAndAddsAWifiSlot() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("settings-button").performClick()
            compose.onNodeWithText("ADAPTER PERFORMANCE").performScrollTo().performClick()
            // The dialog's lower buttons lie below the test window, so their click action is run.
            compose.onNodeWithText("CONSERVATIVE").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("CONSERVATIVE ✓")
            assertEquals(PollingMode.Conservative, ConnectionRepositoryHolder.adapterPollingStatus().mode)
            compose.onNodeWithText("Adapter name").performTextInput("Garage dongle")
            compose.onNodeWithText("ELM endpoint, e.g. 192.168.0.10:35000").performTextInput("127.0.0.1:35000")
            compose.onNodeWithText("ADD WI-FI SLOT").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("GARAGE DONGLE ✓")
            assertEquals("127.0.0.1:35000", ConnectionRepositoryHolder.selectedWifiAdapterSlot()?.endpoint)
        }
    }

    /** A learned capacity, run less its safety margin, is stored unchanged by sessions that don't raise the rates. */
    @Test
    fun learnedPollingCapacityDoesNotShrinkAcrossSessions() {
        val route = AdapterRouteKey(AdapterInstanceId("wifi-1"), AdapterFamilyFingerprint("elm327"), "ISO 15765-4 CAN", "elm", null)
        val store = InMemoryAdapterPollingProfileStore()
        store.saveProfile(route, LearnedPollingCapacity(ConservativePollingBudget.confirmedCanOrNative.copy(transactionsPerSecond = 20.0)))
        val manager = AdapterPollingCapabilityManager(store) { 0L }
        repeat(2) {
            manager.beginConnectionSession(route)
            assertEquals(16.0, manager.currentBudget().transactionsPerSecond, 1e-9)
            repeat(50) { manager.observeRequest(PollingRequestObservation(40, setOf("010C", "010D", "0105"))) }
            manager.endConnectionSession()
        }
        assertEquals(20.0, store.loadProfile(route)!!.budget.transactionsPerSecond, 1e-9)
    }
}

/**
 * Wi-Fi discovery probes only 127.0.0.1 endpoints (the stand-ins), never the fixed defaults. The app
 * holds the Bluetooth permissions (without them the dashboard first asks for them), on a phone with
 * no Bluetooth radio: Robolectric's adapter never ends a Classic scan, which would hold up discovery.
 */
class LoopbackWifiProbes : ExternalResource() {
    override fun before() {
        val probe = WifiTcpTransport.endpointReachabilityProbe
        WifiTcpTransport.endpointReachabilityProbe = { it.startsWith("127.0.0.1:") && probe(it) }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*requiredBluetoothPermissions())
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    }

    override fun after() {
        WifiTcpTransport.resetEndpointReachabilityProbeForTest()
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
    }
}
