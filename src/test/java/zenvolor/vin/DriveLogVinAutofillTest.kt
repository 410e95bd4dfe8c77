/*
 * Starts a drive log from the dashboard, types the VIN into its vehicle prompt, runs autofill
 * through the consent step and confirms. It then checks the model and trim inside the prompt. The
 * compose rule here launches nothing. JUnit calls @Before after all rules have started, so the
 * database from freshDatabase is ready before the test body launches the activity.
 */
package zenvolor.vin

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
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
import zenvolor.ui.drive.DriveLogPromptTag
import zenvolor.ui.drive.DriveLogVinFieldTag
import zenvolor.ui.vin.VinAutofillButtonTag
import zenvolor.ui.vin.VinAutofillConsentTag

/** Dashboard START LOG -> vehicle prompt -> VIN -> Attempt Autofill -> Confirm fills the prompt from the vPIC stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DriveLogVinAutofillTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val vpicStandIn = VpicStandInProxy()

    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabase() = AppDatabase.initForTest(context)

    @After
    fun tearDown() = AppDatabase.getDb().close()

    /**
     * Counts only nodes under the drive-log prompt, so the same text elsewhere on screen is
     * ignored.
     */
    private fun inPrompt(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag(DriveLogPromptTag)))

    @Test(timeout = 120_000)
    fun autofillFillsThePromptFromTheVin() {
        // use closes the scenario, and with it the activity, when the block ends, which is before
        // @After closes the database.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Launched after the in-memory database is in place: the drive-log host reads the garage from it.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("START LOG", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("START LOG", substring = true).performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Vehicle details")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(DriveLogVinFieldTag).performTextInput("1FTEW1EF6GFA12345")
            compose.onNodeWithTag(VinAutofillButtonTag).performClick()
            compose.onNode(hasText("Attempt Autofill") and hasAnyAncestor(hasTestTag(VinAutofillConsentTag))).performClick()
            // Waiting for the trim rather than the model lets the online answer arrive before
            // Confirm is pressed.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("XLT")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Confirm").performClick()

            compose.waitUntil(5_000) { inPrompt("F-150").fetchSemanticsNodes().isNotEmpty() }
            // assertCountEquals(1) fails both on zero and on a duplicate, so the trim must show
            // exactly once under the prompt.
            inPrompt("XLT").assertCountEquals(1)
        }
    }
}
