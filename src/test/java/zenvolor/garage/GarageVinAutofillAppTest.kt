package zenvolor.garage

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.AccountBackendStandIn
import zenvolor.GarageVinPromptTag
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
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn
import zenvolor.ui.vin.VinAutofillConsentTag
import zenvolor.vin.VpicStandInProxy

/**
 * The garage from the app's start with a PLUS account and the ELM327 stand-in connected: slot 1 saved
 * while connected keeps the vehicle's VIN; the slot's autofill opens the VIN prompt, whose decode
 * (offline data, then the vPIC stand-in) shows a preview that discard drops and confirm applies.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GarageVinAutofillAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val vpicStandIn = VpicStandInProxy()

    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val vin = "1G1ZD5STXJF123456"
    /**
     * A getter, not a stored value: it fetches the DAO on each use, after initForTest has run
     * rather than at construction.
     */
    private val dao get() = AppDatabase.getDb().garageSlotDao()

    @After
    fun tearDown() {
        AccountRuntimeHolder.reset()
        AppDatabase.getDb().close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun slotOne() = GarageSnapshot.fromJson(runBlocking { dao.get(1) }!!.snapshotJson)

    /** Saves slot 1 while the stand-in is connected, then opens the slot's autofill prompt through [body]. */
    private fun savedWhileConnected(email: String, body: () -> Unit) {
        AppDatabase.initForTest(context)
        saveVehicleOverride(context, VehicleOverride(2018, "Chevrolet", "Malibu", null, null))
        signUpOnStandIn(context, backend, email)
            .grantOnStandIn(backend, email, ZenvoLorFeature.SAVABLE_PROFILES)
        Elm327StandIn(vin = vin).use { adapter ->
            ActivityScenario.launch(MainActivity::class.java).use {
                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                val controller = ConnectionRepositoryHolder.controller
                try {
                    runBlocking { controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) } }
                    compose.waitUntil(15_000) { ConnectionRepositoryHolder.vehicleContext.identity.value?.vin == vin }
                    // The connected vehicle's own save offer is not the path tried here.
                    waitForText("Save your profile?")
                    // CANCEL declines the offer, so slot 1 is stored only through the garage steps
                    // below.
                    compose.onNodeWithText("CANCEL").performClick()

                    compose.onNodeWithText("2018 Chevrolet Malibu").performClick()
                    waitForText("Slot 1")
                    compose.onNodeWithText("Slot 1").performClick()
                    compose.onNodeWithText("SAVE").performClick()
                    waitForText("Slot #1")
                    assertEquals(vin, slotOne().vehicle.vin)
                    body()
                } finally {
                    runBlocking { controller.requestDisconnect() }
                }
            }
        }
    }

    /** The changed car marks slot 1 (*): its tap opens the action sheet, whose autofill opens the VIN prompt. */
    private fun openAutofill() {
        compose.onNodeWithText("Slot #1 *").performClick()
        compose.onNodeWithText("autofill from saved vehicle").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(GarageVinPromptTag)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Both nodes are matched only under the prompt's tag, because the consent dialog shows its own
     * Attempt Autofill button.
     */
    private fun attempt(vin: String) {
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(GarageVinPromptTag))).performTextReplacement(vin)
        compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(GarageVinPromptTag))).performClick()
    }

    /**
     * Saves an override that differs from the saved vehicle in one more field, so slot 1 can be
     * found by its label with the mark.
     */
    private fun changeTheCar() {
        compose.onNodeWithText("< BACK").performClick()
        saveVehicleOverride(context, VehicleOverride(2018, "Chevrolet", "Malibu", "LS", null))
        compose.onNodeWithText("2018 Chevrolet Malibu").performClick()
        waitForText("Slot #1 *")
    }

    @Test(timeout = 180_000)
    fun slotSavedWhileConnectedKeepsItsVinAndAutofillsFromIt() = savedWhileConnected("garage-vin@example.com") {
        changeTheCar()
        // Taken after the change, to compare with after the discard.
        val saved = runBlocking { dao.get(1) }!!.snapshotJson
        // Another VIN typed into the prompt: its preview (the vPIC stand-in's Tesla) is discarded.
        openAutofill()
        attempt("5YJ3E1EA8KF654321")
        // This is the consent dialog's button, the second step after the prompt's own.
        compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(VinAutofillConsentTag))).performClick()
        waitForText("Long Range")
        compose.onNodeWithText("Discard").performClick()
        compose.waitForIdle()
        // Discard leaves the stored snapshot exactly as it was.
        assertEquals(saved, runBlocking { dao.get(1) }!!.snapshotJson)

        // The slot's own VIN: confirm applies the decoded trim to the slot.
        waitForText("Slot #1 *")
        openAutofill()
        // No consent click follows this attempt, unlike the first; the preview is awaited
        // directly.
        attempt(vin)
        waitForText("LT")
        compose.onNodeWithText("Confirm").performClick()
        // Confirm writes the trim some time after the click, so the slot is polled for up to 10 s.
        // The VIN is then checked to be unchanged.
        compose.waitUntil(10_000) { slotOne().vehicleProfile?.trim == "LT" }
        assertEquals(vin, slotOne().vehicle.vin)
    }

    @Test(timeout = 180_000)
    fun aWrongCheckDigitSaysSo() = savedWhileConnected("garage-check-digit@example.com") {
        changeTheCar()
        openAutofill()
        // This VIN differs from the slot's only in its ninth character, the VIN check-digit
        // position.
        attempt("1G1ZD5ST1JF123456")
        compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(VinAutofillConsentTag))).performClick()
        // The error arrives as a toast, read through Robolectric's ShadowToast.
        compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast()?.contains("check digit") == true }
    }

    companion object {
        private lateinit var backend: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { backend = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(backend)
    }
}
