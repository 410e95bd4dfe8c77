package zenvolor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey

/**
 * Job 9 from the app's start: connected to the ELM327 stand-in, the dashboard's CLEAR CODES opens
 * the flow; a mistyped confirmation leaves the clear disabled, the shown one clears the codes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClearCodesFlowAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches a node whose single text entry is four characters drawn from A-Z and 2-9. This is
     * how the shown confirmation code is found without knowing its value.
     */
    private val confirmationCode = SemanticsMatcher("the 4-character confirmation code") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(Regex("[A-Z2-9]{4}")) == true
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each character is entered by clicking the keypad button tagged keypad-btn- plus that
     * character.
     */
    private fun type(code: String) = code.forEach { compose.onNodeWithTag("keypad-btn-$it").performScrollTo().performClick() }

    @Test
    fun typedConfirmationClearsTheStandInsStoredCodes() {
        val context = compose.activity.applicationContext
        Elm327StandIn(storedCodes = listOf("P0301", "P0420")).use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            val controller = ConnectionRepositoryHolder.controller
            try {
                runBlocking { controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) } }
                // Retries the assertion for up to 10 seconds, clicking CLEAR CODES only once it is
                // enabled.
                compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("CLEAR CODES").assertIsEnabled() }.isSuccess }
                click("CLEAR CODES")

                // SAVED, CONTINUE starts disabled, and the test presses COPY CODES before pressing
                // it.
                compose.onNodeWithText("SAVED, CONTINUE").assertIsNotEnabled()
                click("COPY CODES")
                click("SAVED, CONTINUE")
                val code = compose.onNode(confirmationCode).fetchSemanticsNode().config[SemanticsProperties.Text].single().text

                // Only the first character is swapped: to B if it was A, otherwise to A. The typed
                // code therefore always differs from the shown one.
                type((if (code[0] == 'A') "B" else "A") + code.drop(1))
                compose.onNodeWithText("CLEAR EMISSIONS-RELATED DTCS").assertIsNotEnabled()
                click("CLEAR INPUT")
                type(code)
                click("CLEAR EMISSIONS-RELATED DTCS")

                compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("CLEAR VERIFIED").assertExists() }.isSuccess }
                compose.onNodeWithText("Cleared: P0301, P0420").assertExists()
                assertTrue(adapter.storedCodes().isEmpty())
                assertEquals(emptyList<String>(), ConnectionRepositoryHolder.repository.dtcCodes.value)
            } finally {
                // Disconnecting in finally ends the shared controller's session even when an
                // assertion fails.
                runBlocking { controller.requestDisconnect() }
            }
        }
    }
}
