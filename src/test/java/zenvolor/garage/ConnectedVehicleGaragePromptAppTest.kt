package zenvolor.garage

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.db.AppDatabase
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/**
 * Job 13 from the app's start: a vehicle connected on the ELM327 stand-in whose VIN no garage slot
 * holds is offered for saving; the chosen slot stores it. A FREE account is offered nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConnectedVehicleGaragePromptAppTest {
    /**
     * Order 0 puts this rule outside the compose rule, so it is active for the whole app run.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val vin = "1HGCM82633A004352"

    @After
    fun tearDown() {
        AccountRuntimeHolder.reset()
        AppDatabase.getDb().close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Launches the app and connects to the stand-in until its VIN is the resolved identity's. */
    private fun connected(body: () -> Unit) {
        AppDatabase.initForTest(context)
        Elm327StandIn(vin = vin).use { adapter ->
            ActivityScenario.launch(MainActivity::class.java).use {
                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                val controller = ConnectionRepositoryHolder.controller
                try {
                    runBlocking { controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) } }
                    compose.waitUntil(15_000) { ConnectionRepositoryHolder.vehicleContext.identity.value?.vin == vin }
                    body()
                } finally {
                    runBlocking { controller.requestDisconnect() }
                }
            }
        }
    }

    @Test(timeout = 120_000)
    fun plusSavesTheConnectedVehicleIntoTheChosenSlot() {
        // The grant is made before connected(), so it is in place before the vehicle connects.
        signUpOnStandIn(context, standIn, "prompt@example.com")
            .grantOnStandIn(standIn, "prompt@example.com", ZenvoLorFeature.SAVABLE_PROFILES)
        connected {
            waitForText("Save your profile?")
            compose.onNodeWithText("SAVE").performClick()
            waitForText("Slot #2")
            compose.onNodeWithText("Slot #2").performClick()
            val dao = AppDatabase.getDb().garageSlotDao()
            // The slot row is written some time after the click, so the DAO is polled for up to 10
            // s.
            compose.waitUntil(10_000) { runBlocking { dao.get(2) } != null }
            assertEquals(vin, GarageSnapshot.fromJson(runBlocking { dao.get(2) }!!.snapshotJson).vehicle.vin)
            // The prompt must also go away once the slot is stored.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Save your profile?")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test(timeout = 120_000)
    fun freeAccountIsNotOfferedTheSave() {
        // No sign-up happens here, and tearDown resets the account runtime after the PLUS test, so
        // this account is FREE.
        connected {
            // Time for the slot lookup an offer would need.
            Thread.sleep(1_500)
            compose.waitForIdle()
            assertTrue(compose.onAllNodes(hasText("Save your profile?")).fetchSemanticsNodes().isEmpty())
        }
    }

    companion object {
        private lateinit var standIn: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { standIn = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(standIn)
    }
}
