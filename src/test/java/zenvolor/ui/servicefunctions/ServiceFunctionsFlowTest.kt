@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.ui.servicefunctions

import zenvolor.LoopbackWifiProbes
import android.content.Context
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
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlinx.coroutines.delay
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
import zenvolor.account.AccountConfiguration
import zenvolor.account.AccountRuntimeHolder
import zenvolor.account.AccountState
import zenvolor.account.FileSessionStore
import zenvolor.account.SessionKeyProvider
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.entitlement.ZenvoLorFeature

/**
 * MainActivity -> dashboard SERVICE FUNCTIONS with a PLUS account (granted by the test on the
 * account stand-in) and the ELM327 stand-in connected: without expert mode a function is refused
 * with the expert-mode dialog, whose OPEN SETTINGS leads to the settings switch; once expert mode is
 * on there, the function runs on the adapter to its result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServiceFunctionsFlowTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    // The account runtime is process-wide: the next test starts from the app's own (FREE) one.
    @After
    fun tearDown() = AccountRuntimeHolder.reset()

    @Test
    fun refusedWithoutExpertModeThenRunsOnTheAdapterOnceSettingsEnableIt() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AccountBackendStandIn().use { backend ->
            Elm327StandIn(vin = "1FTFW1ET5DFC10312").use { adapter ->
                AccountRuntimeHolder.reset()
                val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                val runtime = AccountRuntimeHolder.initialize(
                    context,
                    AccountConfiguration(backend.baseUrl.replace("127.0.0.1", "localhost"), ""),
                    FileSessionStore(Files.createTempFile("session", ".bin"), object : SessionKeyProvider {
                        override fun getOrCreate() = key
                    }),
                )
                withTimeout(10_000) { runtime.service.state.first { it !is AccountState.Restoring } }
                runtime.service.signup("sf@example.com", "a-long-password-1")
                backend.grant("sf@example.com", plus = true)
                // A refresh is skipped while the runtime's own restore is in flight: refresh until PLUS shows.
                withTimeout(20_000) {
                    while (!runtime.gatekeeper.isAllowed(ZenvoLorFeature.EXPERT_MODE)) {
                        runtime.service.refresh()
                        delay(50)
                    }
                }

                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                    WifiTcpTransport.connect(context, candidate)
                }
                withTimeout(15_000) { ConnectionRepositoryHolder.repository.liveValues.first { "010C" in it } }

                ActivityScenario.launch(MainActivity::class.java).use {
                    compose.onNodeWithText("SERVICE FUNCTIONS").performScrollTo().performClick()
                    compose.waitUntil(10_000) {
                        compose.onAllNodes(hasTestTag("sf-row-generic_read_vin")).fetchSemanticsNodes().isNotEmpty()
                    }
                    compose.onNodeWithTag("sf-row-generic_read_vin").performScrollTo().performClick()
                    compose.onNodeWithText("OPEN SETTINGS").performClick()

                    compose.onNodeWithText("EXPERT MODE - PLUS").performScrollTo().performClick()
                    compose.onNodeWithText("I UNDERSTAND — ENABLE EXPERT MODE").performClick()
                    compose.onNodeWithText("CLOSE").performClick()

                    compose.onNodeWithText("SERVICE FUNCTIONS").performScrollTo().performClick()
                    compose.waitUntil(10_000) {
                        compose.onAllNodes(hasTestTag("sf-row-generic_read_vin")).fetchSemanticsNodes().isNotEmpty()
                    }
                    compose.onNodeWithTag("sf-row-generic_read_vin").performScrollTo().performClick()
                    compose.waitUntil(15_000) { compose.onAllNodes(hasText("Done.")).fetchSemanticsNodes().isNotEmpty() }
                    compose.onNodeWithText("Step 1 0902:", substring = true).assertExists()
                    check(adapter.received.any { it.replace(" ", "") == "0902" })
                }
                ConnectionRepositoryHolder.controller.requestDisconnect()
            }
        }
    }
}
