@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.ui.modules

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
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
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/**
 * MainActivity -> MODULES on a 2017 Ford F-150 (manual vehicle override) against the ELM327
 * stand-in, PLUS granted on the account stand-in: the scan reads the Ford catalog modules on their
 * own addresses and lists the PCM and the body modules that answer, ABS (760) and BCM (726), which
 * do not answer the functional 01 00, each with its code, and the Restraints Control Module (737), which
 * the F-150 profile does not hold, under its Ford catalog name; READ CODES reads the ABS and the RCM again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ModulesFordStandInTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
        AccountRuntimeHolder.reset()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun udsReads(adapter: Elm327StandIn) = adapter.received.count { it.startsWith("03 19 02") }

    @Test(timeout = 120_000)
    fun fordScanListsThePcmAndTheBodyModulesThatAnswerWithTheirCodes() {
        val context = compose.activity
        Elm327StandIn(
            vin = "1FTEW1EG3HFA12345",
            storedCodes = listOf("P0171"),
            udsModuleCodes = mapOf(0x760 to listOf("C0035"), 0x726 to listOf("B1318"), 0x737 to listOf("B0092")),
        ).use { adapter ->
            signUpOnStandIn(context, account, "ford@example.com")
                .grantOnStandIn(account, "ford@example.com", ZenvoLorFeature.ADVANCED_MODULE_READING)
            saveVehicleOverride(context, VehicleOverride(2017, "Ford", "F-150", null, null))
            runBlocking {
                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                    WifiTcpTransport.connect(context, candidate)
                }
            }

            compose.onNodeWithText("MODULES").performScrollTo().performClick()
            compose.onNodeWithText("SCAN MODULES").performClick()
            compose.waitUntil(30_000) {
                shows("Powertrain Control Module (7E0)") && shows("Anti-Lock Brake System Module (760)") && shows("Body Control Module (726)") &&
                    // Not in the F-150 profile: named by the Ford catalog.
                    shows("Restraints Control Module (737)")
            }
            // The dashboard behind the dialog shows the engine's stored code too: look inside the dialog.
            listOf("P0171", "C0035", "B1318", "B0092").forEach { code ->
                compose.onNode(hasText(code, substring = true) and hasAnyAncestor(isDialog())).assertExists()
            }
            val scanned = udsReads(adapter)

            compose.waitUntil(15_000) { shows("SCAN MODULES") }
            readCodesOf("Anti-Lock Brake System Module (760)")
            compose.waitUntil(15_000) { udsReads(adapter) == scanned + 1 && shows("SCAN MODULES") }
            compose.onNode(hasText("C0035", substring = true) and hasAnyAncestor(isDialog())).assertExists()
            assertEquals(listOf("C0035"), adapter.udsModuleCodes(0x760))
            readCodesOf("Restraints Control Module (737)")
            compose.waitUntil(15_000) { udsReads(adapter) == scanned + 2 && shows("SCAN MODULES") }
            compose.onNode(hasText("B0092", substring = true) and hasAnyAncestor(isDialog())).assertExists()
        }
    }

    /** The module row's READ CODES: the first one below its name. */
    private fun readCodesOf(name: String) {
        val top = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        val reads = compose.onAllNodesWithText("READ CODES").fetchSemanticsNodes().map { it.boundsInRoot.top }
        compose.onAllNodesWithText("READ CODES")[reads.indices.filter { reads[it] > top }.minBy { reads[it] }].performScrollTo().performClick()
    }

    companion object {
        private lateinit var account: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { account = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(account)
    }
}
