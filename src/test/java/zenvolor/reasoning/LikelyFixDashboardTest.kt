package zenvolor.reasoning

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/** Job 20 from the app's start: with LIVE, the stored code read at connect is recorded and its likely fix shown. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LikelyFixDashboardTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the order-1 rule launches
     * MainActivity and is removed only after that rule ends.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun liveAccountSeesTheLikelyFixForTheStoredCode() {
        val context = compose.activity.applicationContext
        // The grant is chained on what signUpOnStandIn returns, so it applies to the account just
        // signed up.
        signUpOnStandIn(context, backend, "fix@example.com")
            .grantOnStandIn(backend, "fix@example.com", ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS, live = true)
        Elm327StandIn(storedCodes = listOf("P0301")).use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            // resolve may return null; the !! turns an unresolved endpoint into an exception that
            // fails the test.
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            runBlocking {
                // Connects through the app's shared controller, not by calling connect directly,
                // so the app's own connection path handles the session; the lambda only says how
                // the transport is opened.
                ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                    WifiTcpTransport.connect(context, candidate)
                }
            }
            // The text is not expected the moment requestConnect returns, so the UI is polled for
            // up to 15 seconds.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("Possible issue indicated by P0301", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("LIKELY-FIX RECOMMENDATIONS", substring = true).performScrollTo()
            runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
        }
    }

    companion object {
        /**
         * Shared by the class's tests; set in the BeforeClass method and stopped in the AfterClass
         * method.
         */
        private lateinit var backend: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { backend = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(backend)
    }
}
