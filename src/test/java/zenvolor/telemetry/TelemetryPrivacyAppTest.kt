/*
 * Launches MainActivity on a fresh test database, opens the privacy dialog from Settings, and
 * checks three things. Collection is reported unavailable, both sharing options are disabled, and
 * the telemetry state store holds nothing afterwards. The Compose rule is empty because the test
 * launches the activity itself, after the database is initialised.
 */
package zenvolor.telemetry

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.db.AppDatabase

/** Settings -> PRIVACY AND DIAGNOSTIC SHARING -> the privacy dialog on MainActivity's telemetry binding. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TelemetryPrivacyAppTest {
    /**
     * Order 0 puts this rule outside the Compose rule.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    /**
     * The same application context serves database setup and the state-store read.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = AppDatabase.getDb().close()

    /** Without the reviewed collector registry there is no binding: consent can't be given and nothing is stored. */
    @Test(timeout = 120_000)
    fun withoutTheReviewedRegistryConsentCannotBeGiven() {
        AppDatabase.initForTest(context)
        // Launched after initForTest so the activity opens on the test database.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("PRIVACY AND DIAGNOSTIC SHARING").performScrollTo().performClick()

        compose.onNodeWithText("Collection is unavailable").assertExists()
        // The click on the disabled option checks that tapping it stores nothing, which the read
        // below confirms.
        compose.onNodeWithText("Compatibility & Diagnostics").performScrollTo().assertIsNotEnabled().performClick()
        compose.onNodeWithText("Enhanced diagnostics").performScrollTo().assertIsNotEnabled()
        // Pending UI work finishes first, so a write caused by the clicks would be visible to the
        // read.
        compose.waitForIdle()
        assertNull(TelemetryStateStore(context).read())
    }
}
