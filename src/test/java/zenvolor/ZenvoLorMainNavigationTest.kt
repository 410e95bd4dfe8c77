/*
 * Renders the main navigation with no adapter connected and checks three paths: the offline
 * simulation starts, shows the simulated ELM327 label and stops back to "No adapter connected";
 * and the settings sheet opens from its tagged button and closes.
 */
package zenvolor

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The app's own application: the navigation hosts the clear-codes flow over its connection holder.
@Config(sdk = [35])
class ZenvoLorMainNavigationTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun dashboardRunsOfflineSimulationAndOpensSettings() {
        compose.setContent { ZenvoLorMainNavigation() }
        compose.onNodeWithText("No adapter connected").assertExists()

        compose.onNodeWithText("START SIM").performClick()
        // The rule's virtual clock runs two tick periods, so the simulation advances without real
        // waiting before its label is checked.
        compose.mainClock.advanceTimeBy(SimulatedDashboardTickMillis * 2)
        compose.onNodeWithText("SIMULATED ELM327").assertExists()
        compose.onNodeWithText("STOP SIM").performClick()
        compose.onNodeWithText("No adapter connected").assertExists()

        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CLOSE").performClick()
        compose.onNodeWithText("CLOSE").assertDoesNotExist()
    }
}
