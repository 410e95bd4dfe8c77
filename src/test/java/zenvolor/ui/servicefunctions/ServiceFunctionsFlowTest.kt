@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.ui.servicefunctions

import zenvolor.LoopbackWifiProbes
import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.MainActivity
import zenvolor.ServiceFunctionsTitleTag
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.signUpOnStandIn
import zenvolor.grantOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/**
 * MainActivity -> dashboard SERVICE FUNCTIONS with a PLUS account (granted by the test on the
 * account stand-in) and the ELM327 stand-in connected: without expert mode a function is refused
 * with the expert-mode dialog, whose OPEN SETTINGS leads to the settings switch; once expert mode is
 * on there, the function runs on the adapter to its result, and the page's back closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServiceFunctionsFlowTest {
    /**
     * Order 0 makes this rule the outer one: it is applied before the compose rule and released
     * after it.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    /**
     * An empty compose rule, because the activity is launched inside the test only after the
     * connection is up.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    // The account runtime is process-wide: the next test starts from the app's own (FREE) one.
    @After
    fun tearDown() = AccountRuntimeHolder.reset()

    /**
     * There is no timeout on this test; each wait below carries its own limit.
     */
    @Test
    fun refusedWithoutExpertModeThenRunsOnTheAdapterOnceSettingsEnableIt() = runBlocking {
        // The application context is used because no activity exists yet at this point.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The adapter is closed by use when the block ends, after the explicit disconnect at its
        // end.
        Elm327StandIn(vin = "1FTFW1ET5DFC10312").use { adapter ->
            signUpOnStandIn(context, backend, "sf@example.com")
                .grantOnStandIn(backend, "sf@example.com", ZenvoLorFeature.EXPERT_MODE)

            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            // The connect request is keyed by the candidate's session key, and the lambda opens
            // the actual transport.
            ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                WifiTcpTransport.connect(context, candidate)
            }
            // The page is opened only once live values include PID 010C, proof that the link is
            // polling; withTimeout throws after 15 s.
            withTimeout(15_000) { ConnectionRepositoryHolder.repository.liveValues.first { "010C" in it } }

            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("SERVICE FUNCTIONS").performScrollTo().performClick()
                // The rows load asynchronously, so the test waits for the row tag before it taps.
                compose.waitUntil(10_000) {
                    compose.onAllNodes(hasTestTag("sf-row-generic_read_vin")).fetchSemanticsNodes().isNotEmpty()
                }
                // First tap: the feature is granted but expert mode is still off in settings, so
                // the refusal dialog with OPEN SETTINGS appears.
                compose.onNodeWithTag("sf-row-generic_read_vin").performScrollTo().performClick()
                compose.onNodeWithText("OPEN SETTINGS").performClick()

                // Enabling the switch takes a second, acknowledging tap before it turns on.
                compose.onNodeWithText("EXPERT MODE - PLUS").performScrollTo().performClick()
                compose.onNodeWithText("I UNDERSTAND — ENABLE EXPERT MODE").performClick()
                compose.onNodeWithText("CLOSE").performClick()

                // The page is reopened from the dashboard, and its rows are awaited again.
                compose.onNodeWithText("SERVICE FUNCTIONS").performScrollTo().performClick()
                compose.waitUntil(10_000) {
                    compose.onAllNodes(hasTestTag("sf-row-generic_read_vin")).fetchSemanticsNodes().isNotEmpty()
                }
                compose.onNodeWithTag("sf-row-generic_read_vin").performScrollTo().performClick()
                // "Done." marks the end of the run; the step log and the adapter's received
                // requests are checked only after it appears.
                compose.waitUntil(15_000) { compose.onAllNodes(hasText("Done.")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Step 1 0902:", substring = true).assertExists()
                // Spaces are stripped because the request may reach the adapter spaced or
                // unspaced; check throws IllegalStateException on failure.
                check(adapter.received.any { it.replace(" ", "") == "0902" })

                // The page's header (title and back) comes from its forwarders; back closes it once the run is over.
                compose.onNodeWithTag(ServiceFunctionsTitleTag).assertTextEquals("SERVICE FUNCTIONS")
                // Back is pressed after the run; the rows disappearing shows that the page closed.
                compose.onNodeWithText("< BACK").performClick()
                compose.waitUntil(5_000) {
                    compose.onAllNodes(hasTestTag("sf-row-generic_read_vin")).fetchSemanticsNodes().isEmpty()
                }
            }
            ConnectionRepositoryHolder.controller.requestDisconnect()
        }
    }

    companion object {
        private lateinit var backend: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { backend = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(backend)
    }
}
