/*
 * Imports the data through the import controller before any UI step, then drives MainActivity by
 * test tag and text. It ends by checking the store itself, so the last assertion covers the stored
 * state as well as the label.
 */
package zenvolor.ediabas

import zenvolor.LoopbackWifiProbes
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.MainActivity
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.ediabas.data.EdiabasCorpusImportController

/** Settings -> BMW EDIABAS data: the installed data folder shows as ready, revalidates, and is removed after confirming. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BmwEdiabasDataDialogTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is in force before MainActivity
     * launches and until after it closes.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 1) val tmp = TemporaryFolder()

    @Test
    fun settingsOpenDataDialogRevalidateAndRemove() {
        val folder = tmp.newFolder().apply {
            File(this, "Ecu").mkdirs()
            File(this, "Ecu/d_motor.prg").writeBytes(ByteArray(64) { it.toByte() })
            File(this, "Ecu/d_0012.grp").writeBytes(ByteArray(32) { 7 })
            File(this, "zenvolor-ediabas-data.properties").writeText("formatVersion=1\nplatforms=E70\n")
        }
        // Imports into ConnectionRepositoryHolder's store, the one the dialog reads, so the dialog
        // opens already showing READY.
        EdiabasCorpusImportController(ConnectionRepositoryHolder.ediabasDataStore).import(folder)

        compose.onNodeWithTag("settings-button").performClick()
        // The entry may sit below the visible part of the settings list, so it is scrolled into
        // view before the click.
        compose.onNodeWithText("DIAGNOSTICS — OEM DIAGNOSTIC DATA — BMW EDIABAS DATA").performScrollTo().performClick()
        compose.onNodeWithText("Status: READY").assertExists()
        compose.onNodeWithText("REVALIDATE").performClick()
        compose.onNodeWithText("Status: READY").assertExists()
        // Opens the confirmation; from then on two nodes carry the text REMOVE.
        compose.onNodeWithText("REMOVE").performClick()
        // The confirmation's own REMOVE button.
        compose.onAllNodesWithText("REMOVE").onLast().performClick()
        compose.onNodeWithText("Status: NOT INSTALLED").assertExists()
        // The store's manifest is gone too, not just the status label.
        assertNull(ConnectionRepositoryHolder.ediabasDataStore.manifest())
    }
}
