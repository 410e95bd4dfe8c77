package zenvolor.dashboard

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AutoConnectProcessState
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.db.AppDatabase
import zenvolor.db.UnsupportedSensorRepository
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.obd.PidCatalogLoader
import zenvolor.obd.PidCommand
import zenvolor.signUpOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn
import zenvolor.vehicle.VehicleIdentityDecision
import zenvolor.vehicle.VehicleProfileRepository

/**
 * The dashboard's sensor rows on a live connection to the ELM327 stand-in (saved as the picked
 * Wi-Fi adapter, connected automatically at start): PLUS adds and removes rows and the poll follows
 * them; a row the stand-in answers NO DATA is hidden for the session, goes on the vehicle's
 * unsupported list when a second connect sees it too, and is restored (in each session); Settings' RESET UNSUPPORTED LIST
 * empties the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DashboardPidRowsTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = AccountRuntimeHolder.reset()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun connected(adapter: Elm327StandIn, block: () -> Unit) {
        WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
        AdapterSelectionStore(context).save(WifiTcpTransport.id, adapter.endpoint)
        AutoConnectProcessState.resetForExplicitRetry()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("DISCONNECT")
            block()
            compose.onNodeWithText("DISCONNECT").performScrollTo().performClick()
            waitForText("CONNECT")
        }
    }

    @Test(timeout = 120_000)
    fun plusAddsAndRemovesSensorRowsAndThePollFollows() {
        signUpOnStandIn(context, account, "rows@example.com")
            .grantOnStandIn(account, "rows@example.com", ZenvoLorFeature.CUSTOM_LAYOUTS)
        Elm327StandIn().use { adapter ->
            connected(adapter) {
                waitForText("Engine speed")
                // ADD SENSOR shows once the account's PLUS reaches the dashboard.
                waitForText("+  ADD SENSOR")
                adapter.received.clear()
                compose.onNodeWithText("+  ADD SENSOR").performScrollTo().performClick()
                compose.onNodeWithText("Ambient air temperature", substring = true).performSemanticsAction(SemanticsActions.OnClick)
                waitForText("Ambient air temperature")
                compose.waitUntil(15_000) {
                    adapter.received.any { it.startsWith("01") && "46" in it.drop(2).chunked(2) }
                }

                compose.onNodeWithText("Vehicle speed").performScrollTo().performTouchInput { longClick() }
                compose.onNodeWithText("Remove tile").performClick()
                compose.onAllNodesWithText("REMOVE").onLast().performClick()
                compose.waitUntil(15_000) { compose.onAllNodesWithText("Vehicle speed").fetchSemanticsNodes().isEmpty() }
                assertFalse(
                    PidCommand.from("010D") in
                        ConnectionRepositoryHolder.livePidSubscriptions.snapshot.value.routineCommands,
                )
            }
        }
    }

    @Test(timeout = 120_000)
    fun aSensorAnsweringNoDataIsHiddenForTheSessionAndListedAfterTheSecondConnect() {
        // Five rows the stand-in answers, and Ambient air temperature (0146), which it does not (nor
        // 0104, which its 0100 does not advertise).
        context.getSharedPreferences("zenvolor_row_commands", Context.MODE_PRIVATE).edit()
            .putString("commands", "010C,010D,0105,0111,012F,0146").commit()
        context.getSharedPreferences("zenvolor_ui_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("hide_unsupported_sensors", true).commit()
        Elm327StandIn().use { adapter ->
            // The evidence is shared between sessions of a vehicle with a saved profile on an adapter
            // named by its Wi-Fi slot.
            ConnectionRepositoryHolder.createWifiAdapterSlot("Garage dongle", adapter.endpoint)
            runBlocking { VehicleProfileRepository(AppDatabase.getDb().vehicleProfileDao()).createSaved(adapter.vin) }
            val dao = AppDatabase.getDb().unsupportedSensorDao()
            // 0104 is on the vehicle's list from the start, so the tile's rows do not move under the long press on 0146.
            runBlocking { UnsupportedSensorRepository(dao).markNoData(adapter.vin, "0104") }
            connected(adapter) {
                waitForTheSavedVehicle()
                // Two more poll cycles: 0146 is asked again under the vehicle's scope.
                val rpmReads = rpmReads(adapter)
                compose.waitUntil(15_000) { rpmReads(adapter) >= rpmReads + 3 }
                val repository = ConnectionRepositoryHolder.repository
                compose.waitUntil(15_000) { "0146" in repository.sessionUnsupportedCommands.value }
                assertEquals(listOf("0104"), runBlocking { dao.getCommands(adapter.vin) })
                // RESTORE of a row hidden for the session shows it again.
                restoreAmbientAirTemperature { "0146" !in repository.sessionUnsupportedCommands.value }
                compose.onNodeWithText("Ambient air temperature").assertExists()

                compose.onNodeWithText("DISCONNECT").performScrollTo().performClick()
                waitForText("CONNECT")
                compose.onNodeWithText("CONNECT").performScrollTo().performClick()
                waitForText("DISCONNECT")
                waitForTheSavedVehicle()
                compose.waitUntil(15_000) { "0146" in runBlocking { dao.getCommands(adapter.vin) } }

                restoreAmbientAirTemperature { "0146" !in runBlocking { dao.getCommands(adapter.vin) } }
                // Settings' RESET UNSUPPORTED LIST forgets the vehicle's learned sensors.
                runBlocking { UnsupportedSensorRepository(dao).markNoData(adapter.vin, "0146") }
                compose.onNodeWithTag("settings-button").performScrollTo().performClick()
                compose.onNodeWithText("RESET UNSUPPORTED LIST").performScrollTo().performClick()
                compose.waitUntil(15_000) { "0146" !in runBlocking { dao.getCommands(adapter.vin) } }
            }
        }
    }

    /** Opens the tile, whatever its count (it lists 0104 too) and unless open, and restores 0146 from it. */
    private fun restoreAmbientAirTemperature(restored: () -> Boolean) {
        waitForText(" UNSUPPORTED", substring = true)
        if (compose.onAllNodesWithText("▾").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("▾").performScrollTo().performClick()
        }
        // The tile lists its row (the name over the command).
        waitForText("0146")
        compose.onNodeWithText("Ambient air temperature").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("RESTORE").performClick()
        compose.waitUntil(15_000) { restored() }
    }

    /** This session's VIN resolved to the saved profile. */
    private fun waitForTheSavedVehicle() = compose.waitUntil(15_000) {
        // The identity coordinator runs on the main thread: let it.
        compose.waitForIdle()
        val repository = ConnectionRepositoryHolder.repository
        repository.vehicleIdentitySource.value?.sourceConnectionGeneration == repository.connectionGeneration.value &&
            repository.vehicleIdentityDecision.value is VehicleIdentityDecision.Confirmed
    }

    private fun rpmReads(adapter: Elm327StandIn): Int =
        adapter.received.count { it.startsWith("01") && "0C" in it.drop(2).chunked(2) }

    @Test
    fun aRemovedStandardRowStaysRemovedAfterReload() {
        PidCatalogLoader.init(context)
        val host = DashboardPidRowConfigurationHost(context)
        val rows = host.load()
        assertTrue("0104" in rows)
        host.save(rows - "0104")
        assertFalse("0104" in DashboardPidRowConfigurationHost(context).load())
    }

    companion object {
        private lateinit var account: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { account = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(account)
    }
}
