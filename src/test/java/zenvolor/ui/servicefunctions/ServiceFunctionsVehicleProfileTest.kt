package zenvolor.ui.servicefunctions

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey

/**
 * MainActivity: a 2013 Toyota Prius saved in CAR SETTINGS and the ELM327 stand-in answering a Prius VIN,
 * whose decode gives the make only: SERVICE FUNCTIONS runs on the Prius profile, the VIN's make with the
 * car settings' model and year.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServiceFunctionsVehicleProfileTest {
    /**
     * Order 0 makes this rule wrap the compose rule.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    /**
     * The compose rule is empty because ActivityScenario launches the activity inside the test.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test(timeout = 120_000)
    fun carSettingsVehicleGivesThePageItsProfileBesideTheVin() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Elm327StandIn(vin = "JTDKN3DU5D0123456").use { adapter ->
            ActivityScenario.launch(MainActivity::class.java).use {
                // Settings are reached through the tagged header button, then the CAR SETTINGS
                // entry.
                compose.onNodeWithTag("settings-button").performClick()
                compose.onNodeWithText("CAR SETTINGS").performScrollTo().performClick()
                // Each field is found by its label text, and the values are typed into it.
                compose.onNodeWithText("Model Year").performTextInput("2013")
                compose.onNodeWithText("Make").performTextInput("Toyota")
                compose.onNodeWithText("Model").performTextInput("Prius")
                // CLOSE follows SAVE so that the dashboard is in front again before the connection
                // opens.
                compose.onNodeWithText("SAVE").performClick()
                compose.onNodeWithText("CLOSE").performClick()

                // The connection is opened only after the car settings are saved.
                runBlocking {
                    WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                    val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                    ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                        WifiTcpTransport.connect(context, candidate)
                    }
                }
                // Waits until the VIN read over the link reaches the shared repository.
                compose.waitUntil(15_000) { ConnectionRepositoryHolder.repository.vin.value == "JTDKN3DU5D0123456" }
                compose.onNodeWithText("SERVICE FUNCTIONS").performScrollTo().performClick()
                // The profile is read from the shared vehicle context, not from the screen;
                // waitUntil throws if it does not match within 15 s.
                compose.waitUntil(15_000) {
                    ConnectionRepositoryHolder.vehicleContext.context.value.profile?.displayName == "Toyota Prius (2010-2015)"
                }
                runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
            }
        }
    }
}
