/*
 * Launches `MainActivity` under Robolectric and drives the dashboard's drive log through Compose
 * test actions, using an `Elm327StandIn` Wi-Fi endpoint and an `AccountBackendStandIn` started
 * once for the whole class. The PLUS test signs up and grants the drive-logging feature first. It
 * then saves and connects the adapter's endpoint through `ConnectionRepositoryHolder` before
 * launch, waits on `DriveLogRecordingHolder`'s phase and sample count, and opens the saved
 * archive. The FREE test launches without a grant or a connection and expects the phase to stay
 * IDLE with no archive written. These holders are shared by both tests, so `tearDown` disconnects
 * and resets the account runtime after each one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.drive

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import elm327.standin.Elm327StandIn
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.ui.drive.DriveLogPhase

/**
 * The dashboard's drive log from MainActivity: START LOG opens the vehicle prompt, its START LOG
 * runs the pre-drive scan and records the live connection's samples, MARK EVENT marks one,
 * STOP/SAVE runs the closing scan and saves the log. A FREE account's start is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DriveLogDashboardTest {
    /**
     * Order 0 makes this rule wrap the Compose rule, so it is in force before the activity and its
     * connection start, and still in force until they end.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Falls back to internal files when no external files directory exists; the FREE test looks
     * here for archives.
     */
    private val logsDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "drive_logs")

    @After
    fun tearDown() {
        // Disconnects and resets the shared account runtime, so the next test starts with no
        // connection and no grant.
        runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
        AccountRuntimeHolder.reset()
    }

    /**
     * Counts substring matches without asserting, so it can be polled inside waitUntil.
     */
    private fun SemanticsNodeInteractionsProvider.shows(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun phase() = DriveLogRecordingHolder.uiState.value.phase

    /**
     * The dashboard and the vehicle dialog both show START LOG. The second click is limited to the
     * node under a dialog, so it presses the prompt's button and not the dashboard's.
     */
    private fun startFromDashboard() {
        compose.waitUntil(15_000) { compose.shows("START LOG") }
        compose.onNodeWithText("START LOG", substring = true).performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.shows("Vehicle details") }
        compose.onNode(hasText("START LOG") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test(timeout = 120_000)
    fun plusRecordsMarksAndSavesADriveLogFromTheDashboard() {
        // The adapter reports 1500 rpm, which the recent-drive record must later show as its peak.
        Elm327StandIn().use { adapter ->
            adapter.rpm = 1500
            // The test's own grant on the app's account runtime; the recorder the application built
            // at its start reads that runtime's gatekeeper.
            signUpOnStandIn(context, account, "drive@example.com")
                .grantOnStandIn(account, "drive@example.com", ZenvoLorFeature.MINOR_RECENT_DRIVE_DATALOGGING)
            // The endpoint is saved and the connection requested before launch, so the dashboard
            // opens onto a live connection.
            runBlocking {
                WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
                val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
                ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) {
                    WifiTcpTransport.connect(context, candidate)
                }
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                // Waits until the connection is Polling, so samples are already flowing when the
                // log starts.
                compose.waitUntil(15_000) { ConnectionRepositoryHolder.repository.state.value is ConnectionState.Polling }
                startFromDashboard()
                compose.waitUntil(30_000) { phase() == DriveLogPhase.RECORDING }
                // At least three samples before stopping, matching the minimum asserted on
                // samples.ndjson below.
                compose.waitUntil(30_000) { DriveLogRecordingHolder.uiState.value.sampleCount >= 3 }
                compose.onNodeWithText("MARK EVENT").performScrollTo().performClick()
                compose.onNodeWithText("STOP/SAVE", substring = true).performScrollTo().performClick()
                // SAVED comes only after the closing scan and the archive write, so savedPath is
                // set from here on.
                compose.waitUntil(30_000) { phase() == DriveLogPhase.SAVED }
                val saved = File(DriveLogRecordingHolder.uiState.value.savedPath!!)
                compose.waitUntil(15_000) { compose.shows("SHARE") }
                ZipFile(saved).use { zip ->
                    fun text(name: String) = zip.getInputStream(zip.getEntry(name)).reader().readText()
                    // Counts only non-blank lines, so a trailing newline does not add a phantom
                    // sample.
                    assertTrue(text("samples.ndjson").lines().count { it.isNotBlank() } >= 3)
                    assertTrue(text("event_markers.ndjson").contains("User marked event"))
                    val scans = text("module_scans.json")
                    // The pre-drive and closing scans both appear in module_scans.json.
                    assertTrue(scans, scans.contains("PRE") && scans.contains("POST"))
                }
                // The connection's recent-drive record took the live RPM and closes with the connection.
                assertEquals(1500, RecentDriveLogServiceHolder.service.getRecentSessions().first().peakRpm)
                runBlocking { ConnectionRepositoryHolder.controller.requestDisconnect() }
                // After the disconnect, the most recent session gets an end time.
                compose.waitUntil(15_000) { RecentDriveLogServiceHolder.service.getRecentSessions().first().endedAt != null }
            }
        }
    }

    @Test(timeout = 120_000)
    fun freeAccountIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No grant and no connection: the start must be refused.
            startFromDashboard()
            compose.waitForIdle()
            assertEquals(DriveLogPhase.IDLE, phase())
            // listFiles returns null when the directory does not exist, and orEmpty turns that
            // into an empty array.
            assertTrue(logsDir.listFiles().orEmpty().none { it.name.endsWith(".zip") })
        }
    }

    companion object {
        /**
         * Set once in the BeforeClass method and shared by both tests.
         */
        private lateinit var account: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { account = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(account)
    }
}
