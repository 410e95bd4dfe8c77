package zenvolor.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.ui.screens.UnitsDialog
import zenvolor.ui.state.FuelEconomyUnit
import zenvolor.ui.state.PressureUnit
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.TempUnit
import zenvolor.ui.state.UnitsPreferences
import zenvolor.ui.theme.ZenvoLorTheme

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class UnitsDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun metricChipThenSaveHandsBackMetricUnits() {
        var saved: UnitsPreferences? = null
        compose.setContent {
            ZenvoLorTheme { UnitsDialog(units = UnitsPreferences(), onDismiss = {}, onSave = { saved = it }) }
        }
        compose.onNodeWithText("METRIC").performClick()
        compose.onNodeWithText("°C").assertExists()
        compose.onNodeWithText("Save", ignoreCase = true).performClick()
        assertEquals(UnitsPreferences(SpeedUnit.KMH, TempUnit.C, PressureUnit.BAR, FuelEconomyUnit.L100KM), saved)
    }
}
