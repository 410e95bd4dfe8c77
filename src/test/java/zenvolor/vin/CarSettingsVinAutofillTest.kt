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
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.VpicServiceStandIn
import zenvolor.db.AppDatabase
import zenvolor.ui.vin.VinAutofillButtonTag
import zenvolor.ui.vin.VinAutofillConsentTag

/** Car settings -> VIN -> Attempt Autofill: offline decode, then the vPIC lookup through its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CarSettingsVinAutofillTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    // Through MainActivity: its own recomposer keeps the autofill coroutine on the main thread.
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val standIn = VpicServiceStandIn()
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun pointAtStandIn() {
        AppDatabase.initForTest(context)
        // NhtsaVpicClient fixes https://vpic.nhtsa.dot.gov: the JVM's HTTPS proxy setting sends it to
        // the stand-in, whose certificate this test trusts.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", standIn.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.clientSocketFactory())
    }

    @After
    fun tearDown() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        standIn.close()
        AppDatabase.getDb().close()
    }

    @Test(timeout = 120_000)
    fun autofillFillsTheCarFieldsFromTheVin() {
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CAR SETTINGS").performScrollTo().performClick()
        compose.onNodeWithText("VIN").performTextInput("1FTEW1EF6GFA12345")
        compose.onNodeWithTag(VinAutofillButtonTag).performClick()
        compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(VinAutofillConsentTag))).performClick()
        // The offline decode shows first; the trim comes only from the vPIC lookup.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("XLT")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("SAVE").performClick()

        val saved = loadVehicleOverride(context)
        assertEquals(listOf(2016, "FORD", "F-150", "XLT"), listOf(saved.year, saved.make, saved.model, saved.trim))
    }
}
