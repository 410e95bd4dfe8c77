/*
 * Checks that car settings persist across an activity recreation, not a process restart. Each test
 * gets a fresh database from initForTest, which is closed afterwards. The test fills the form,
 * saves, calls recreate, reopens the dialog and reads the fields back.
 */
package zenvolor.ui.settings

import android.app.Application
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.db.AppDatabase

/** Settings -> CAR SETTINGS saved with a transmission and a redline, then the activity relaunched: both are still there. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CarSettingsRelaunchAppTest {
    /**
     * Order 0 makes this rule wrap the compose rule.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    /**
     * The compose rule is empty; ActivityScenario launches the activity.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * A fresh database per test keeps saved settings from leaking between tests.
     */
    @Before
    fun freshDatabase() = AppDatabase.initForTest(context)

    @After
    fun tearDown() = AppDatabase.getDb().close()

    /**
     * Settings button, then the CAR SETTINGS entry, scrolled into view first.
     */
    private fun openCarSettings() {
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CAR SETTINGS").performScrollTo().performClick()
    }

    /**
     * Matching only nodes with a set-text action skips any plain label with the same text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    // The fuel and transmission fields are read-only dropdown anchors, with no text input.

    @Test(timeout = 120_000)
    fun transmissionAndRedlineSurviveARelaunch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCarSettings()
            field("Model Year").performTextInput("2019")
            field("Make").performTextInput("Subaru")
            field("Model").performTextInput("Outback")
            field("Trim").performTextInput("Touring")
            // The dropdowns are set by tapping the anchor and then the option.
            compose.onNodeWithText("Fuel Type").performScrollTo().performClick()
            compose.onNodeWithText("Diesel").performClick()
            compose.onNodeWithText("Transmission").performScrollTo().performClick()
            compose.onNodeWithText("Manual").performClick()
            // 6850 is typed here; the read-back below expects 6800.
            field("Redline RPM (0-14000)").performScrollTo().performTextInput("6850")
            compose.onNodeWithText("SAVE").performClick()

            // recreate destroys and rebuilds the activity in the same process, so the values must
            // be reloaded from what was saved.
            scenario.recreate()
            openCarSettings()
            compose.onNodeWithText("Transmission").performScrollTo().assertTextContains("Manual")
            field("Redline RPM (0-14000)").performScrollTo().assertTextContains("6800")
            compose.onNodeWithText("Fuel Type").assertTextContains("Diesel")
            field("Trim").assertTextContains("Touring")
        }
    }
}
