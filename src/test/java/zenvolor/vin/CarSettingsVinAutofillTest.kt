/*
 * Goes from Settings to car settings, types a VIN, accepts the autofill consent and waits for the
 * trim. It then confirms and saves, and reads the stored vehicle override back. The rules nest in
 * order: LoopbackWifiProbes outermost, then VpicStandInProxy, which points the JVM's HTTPS traffic
 * at a local server, then the compose rule, which launches MainActivity.
 */
package zenvolor.vin

import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.db.AppDatabase
import zenvolor.ui.vin.VinAutofillButtonTag
import zenvolor.ui.vin.VinAutofillConsentTag

/** Car settings -> VIN -> Attempt Autofill: offline decode, then the vPIC lookup through its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CarSettingsVinAutofillTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    /**
     * At order 1 the HTTPS proxy settings and socket factory are swapped before the activity
     * starts, and they are restored only after the compose rule has finished.
     */
    @get:Rule(order = 1)
    val vpicStandIn = VpicStandInProxy()

    // Through MainActivity: its own recomposer keeps the autofill coroutine on the main thread.
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabase() = AppDatabase.initForTest(context)

    @After
    fun tearDown() = AppDatabase.getDb().close()

    @Test(timeout = 120_000)
    fun autofillFillsTheCarFieldsFromTheVin() {
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CAR SETTINGS").performScrollTo().performClick()
        compose.onNodeWithText("VIN").performTextInput("1FTEW1EF6GFA12345")
        compose.onNodeWithTag(VinAutofillButtonTag).performClick()
        // Matching inside the consent element picks its button, not another node with the same
        // text.
        compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(VinAutofillConsentTag))).performClick()
        // The offline decode shows first; the trim comes only from the vPIC lookup.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("XLT")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("SAVE").performClick()

        val saved = loadVehicleOverride(context)
        // The trim reaching the saved override shows that the online result survived both Confirm
        // and SAVE.
        assertEquals(listOf(2016, "FORD", "F-150", "XLT"), listOf(saved.year, saved.make, saved.model, saved.trim))
    }
}
