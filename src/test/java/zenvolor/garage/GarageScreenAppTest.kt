@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.garage

import zenvolor.LoopbackWifiProbes
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.db.AppDatabase
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.signUpOnStandIn
import zenvolor.grantOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/** The garage as the app opens it: dashboard garage tile -> GarageScreen -> the app's garage store. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GarageScreenAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // The account runtime and database are process-wide: the next test starts from FREE again.
        AccountRuntimeHolder.reset()
        AppDatabase.getDb().close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Saves the car into slot 1, changes the car, then renames slot 1 from its action sheet. */
    private fun saveThenRenameSlotOne() {
        // The database and the vehicle override are both set before launch, so the dashboard's
        // garage tile can be found by that vehicle's text.
        AppDatabase.initForTest(context)
        saveVehicleOverride(context, VehicleOverride(2016, "Ford", "F-150", null, null))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("2016 Ford F-150").performClick()
        waitForText("Slot 1")
        compose.onNodeWithText("Slot 1").performClick()
        compose.onNodeWithText("SAVE").performClick()
        // A newly saved slot takes the default name Slot #1, checked in the DAO next.
        waitForText("Slot #1")
        assertEquals("Slot #1", runBlocking { AppDatabase.getDb().garageSlotDao().get(1) }!!.name)

        compose.onNodeWithText("< BACK").performClick()
        // Changing the model after the save is what makes the slot differ from the current car.
        saveVehicleOverride(context, VehicleOverride(2016, "Ford", "Ranger", null, null))
        compose.onNodeWithText("2016 Ford F-150").performClick()
        // The changed car marks the active slot as changed (*): its tap opens the action sheet.
        waitForText("Slot #1 *")
        compose.onNodeWithText("Slot #1 *").performClick()
        compose.onNodeWithText("rename slot", ignoreCase = true).performClick()
        // The sheet has exactly one text field, since onNode fails on several matches; Daily
        // replaces whatever it held.
        compose.onNode(hasSetTextAction()).performTextReplacement("Daily")
        compose.onNodeWithText("SAVE").performClick()
    }

    @Test(timeout = 120_000)
    fun plusSavesAndRenamesASlotThatPersists() {
        // The test's own grant: the app's account runtime signs in to the stand-in, which gives PLUS.
        signUpOnStandIn(context, standIn, "garage@example.com")
            .grantOnStandIn(standIn, "garage@example.com", ZenvoLorFeature.SAVABLE_PROFILES)

        saveThenRenameSlotOne()
        // The renamed label still carries the changed mark.
        waitForText("Daily *")
        assertEquals("Daily", runBlocking { AppDatabase.getDb().garageSlotDao().get(1) }!!.name)
    }

    @Test(timeout = 120_000)
    fun freeAccountKeepsTheSlotButCannotRenameIt() {
        saveThenRenameSlotOne()
        // For FREE the save into slot 1 still works, but the rename ends in this message and the
        // stored name is unchanged.
        waitForText("ZenvoLor Plus required — connect/sign in to verify access.")
        assertEquals("Slot #1", runBlocking { AppDatabase.getDb().garageSlotDao().get(1) }!!.name)
    }

    companion object {
        private lateinit var standIn: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { standIn = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(standIn)
    }
}
