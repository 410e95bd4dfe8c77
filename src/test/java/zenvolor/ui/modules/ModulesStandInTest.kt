@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.ui.modules

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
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
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.signUpOnStandIn
import zenvolor.grantOnStandIn
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.LoopbackWifiProbes
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/**
 * MainActivity -> MODULES against the ELM327 stand-in, signed in to the account stand-in: a FREE
 * account's scan is refused before any UDS request; once the test grants PLUS, the layered scan
 * (standard OBD over the responders, addressed UDS, reconciled and published) lists the profile's
 * engine ECU (Toyota Prius, by the manual vehicle override) and its hybrid ECU, each with its own
 * two stored codes (a multi-frame 19 02 answer), the engine's pending code beside them; READ CODES reads the engine again,
 * CLEAR CODES clears it over UDS and verifies it, and CLEAR ALL is refused for a module list that
 * is not BMW D-CAN.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ModulesStandInTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
        AccountRuntimeHolder.reset()
    }

    private fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun udsReads(adapter: Elm327StandIn) = adapter.received.count { it.startsWith("03 19 02") }

    @Test(timeout = 120_000)
    fun freeIsRefusedPlusScansTwoModulesReadsAndClearsTheEngineModule() {
        val context = compose.activity
        Elm327StandIn(storedCodes = listOf("P0171", "P0300"), pendingCodes = listOf("P0442"), udsModuleCodes = mapOf(0x7E2 to listOf("P0A0F", "P3000"))).use { adapter ->
            val runtime = signUpOnStandIn(context, account, "mo@example.com")
            saveVehicleOverride(context, VehicleOverride(2012, "Toyota", "Prius", null, null))
            runBlocking {
                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                    WifiTcpTransport.connect(context, candidate)
                }
            }

            compose.onNodeWithText("MODULES").performScrollTo().performClick()
            compose.onNodeWithText("SCAN MODULES").performClick()
            compose.waitUntil(15_000) { compose.shows("Module reading requires ZenvoLor Plus.") }
            assertEquals(0, udsReads(adapter))

            runtime.grantOnStandIn(account, "mo@example.com", ZenvoLorFeature.ADVANCED_MODULE_READING)
            compose.onNodeWithText("SCAN MODULES").performClick()
            compose.waitUntil(30_000) { compose.shows("Engine Control Module (7E0)") && compose.shows("Hybrid Vehicle Control (7E2)") }
            // The dashboard behind the dialog shows the stored code too: look inside the dialog.
            listOf("P0171", "P0300", "P0A0F", "P3000").forEach {
                compose.onNode(hasText(it, substring = true) and hasAnyAncestor(isDialog())).assertExists()
            }
            compose.onNode(hasText("Pending: P0442") and hasAnyAncestor(isDialog())).assertExists()
            // The Ford catalog is not scanned on a Toyota.
            assertTrue(adapter.received.none { it == "ATSH 760" })
            val scanned = udsReads(adapter)

            compose.waitUntil(15_000) { compose.shows("SCAN MODULES") } // actions are off while one runs
            compose.onAllNodesWithText("READ CODES")[0].performClick()
            compose.waitUntil(15_000) { udsReads(adapter) == scanned + 1 && compose.shows("SCAN MODULES") }
            compose.onNode(hasText("CLEAR CODES") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.shows("Cleared and verified: no codes remain on this module.") }
            assertTrue(adapter.storedCodes().isEmpty() && adapter.pendingCodes().isEmpty())
            assertEquals(listOf("P0A0F", "P3000"), adapter.udsModuleCodes(0x7E2))
            // Clear all is for BMW D-CAN module lists only.
            compose.waitUntil(15_000) { compose.shows("SCAN MODULES") }
            compose.onNodeWithText("CLEAR ALL MODULE CODES").performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.shows("Clear all module codes is available for BMW D-CAN modules only.") }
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
