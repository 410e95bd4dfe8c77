/*
 * Goes from launch through Settings to the Plus theme picker without signing in, saves a preset
 * theme, then checks that the refusal text appears and that the stored graph colour is still the
 * default.
 */
package zenvolor.ui.settings

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.loadUiPreferences
import zenvolor.ui.state.uiPreferencesDefaults

/** Settings -> CHANGE THEME as FREE (signed out): a preset theme saved is refused, and the refusal is said. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ThemeRefusalAppTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is in place before the activity starts
     * and is removed only after the activity ends.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test(timeout = 120_000)
    fun plusThemeSavedAsFreeIsRefusedAloud() {
        // createEmptyComposeRule starts no activity itself, so the launch here must come before
        // any node is looked up.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CHANGE THEME - PLUS").performScrollTo().performClick()
        compose.onNodeWithText("Hot Ice", substring = true).performClick()
        compose.onNodeWithText("Save").performClick()
        // The expert-mode subtitle already reads so in Settings; the refusal is the second.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Requires ZenvoLor Plus")).fetchSemanticsNodes().size == 2 }
        val context: Application = ApplicationProvider.getApplicationContext()
        // The refused save must leave the stored graph colour equal to the default.
        assertEquals(uiPreferencesDefaults.graphColorHex, loadUiPreferences(context).graphColorHex)
    }
}
