/*
 * Renders the car-settings dialog alone inside the app theme, with no-op callbacks except onSave.
 * onSave captures its argument into a local. Pressing SAVE without edits shows what the dialog
 * hands back for seeded settings.
 */
package zenvolor.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.ui.state.CarSettings
import zenvolor.ui.theme.ZenvoLorTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class CarSettingsDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun saveHandsBackTheSeededSettingsWithRedlineRoundedDown() {
        // Stays null unless onSave is called, so a missing callback fails the equality check.
        var saved: CarSettings? = null
        compose.setContent {
            ZenvoLorTheme {
                CarSettingsDialog(
                    initialSettings = CarSettings(year = "2018", make = "Ford", model = "Focus", redlineRpm = 6550),
                    isMetric = true,
                    onDismiss = {},
                    onSave = { saved = it },
                    onVinChange = {},
                    onAttemptAutofill = {},
                    onAutofillConfirm = {},
                    onAutofillDiscard = {}
                )
            }
        }
        compose.onNodeWithText("SAVE").performClick()
        // Seeded 6550 comes back as 6500; every other field is returned unchanged.
        assertEquals(CarSettings(year = "2018", make = "Ford", model = "Focus", redlineRpm = 6500), saved)
    }
}
