/*
 * Drives MainActivity through Compose to add a USB serial adapter by hand, then checks that
 * connecting it shows a reading from Elm327StandIn and leaves the connection polling. The device
 * is attached through UsbStandInConnection before the activity starts. That class carries the
 * app's bulk transfers to the adapter's port. The Compose rule finds the launched activity without
 * being bound to it.
 */
package zenvolor.bt

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity

/**
 * A CH34x USB ELM327 from MainActivity, its bytes carried to the ELM327 stand-in by
 * [UsbStandInConnection]: saved in the manual USB dialog, it connects and polls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [UsbStandInConnection::class])
class UsbElm327ConnectTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the Compose rule and the
     * activity start.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Any node whose text contains the given text ends the wait; after 30 seconds waitUntil throws
     * and fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun ch34xElm327SavedInTheManualUsbDialogConnectsAndPolls() {
        // use closes the adapter when the block ends, whether the test passes or fails.
        Elm327StandIn().use { adapter ->
            adapter.rpm = 1726
            // The name is mapped to adapter.port, so bulk transfers on this device reach this
            // adapter. The two numbers are passed as vendor and product ID. It runs before launch
            // so the device is already present when the app starts.
            UsbStandInConnection.attach(ApplicationProvider.getApplicationContext(), "/dev/bus/usb/001/003", 0x1A86, 0x7523, adapter.port)
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithTag("settings-button").performClick()
                compose.onNodeWithText("CHANGE ADAPTER").performClick()
                compose.onNodeWithText("ADD MANUALLY").performClick()
                // onLast takes the last of the nodes that carry this text.
                compose.onAllNodesWithText("USB").onLast().performClick()
                compose.onNodeWithText("CH34X").performClick()
                compose.onAllNodesWithText("Save").onLast().performClick()
                waitForText("CONNECT")
                compose.onNodeWithText("CLOSE").performClick()
                compose.onNodeWithText("CONNECT").performClick()
                // 1726 is the rpm set on the adapter above, so seeing it shows a reading made the
                // full round trip.
                waitForText("1726")
                assertTrue(ConnectionRepositoryHolder.repository.state.value is ConnectionState.Polling)
            }
        }
    }
}
