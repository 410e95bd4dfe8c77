/*
 * Tests the dashboard's REPORT ISSUE and APP INFO flows from the app's start. Each test clicks
 * through the UI and waits for the status text. It then checks the share chooser the activity
 * started and the single file written under the app's external files directory. The issue report
 * is also checked in the Room database and in the zipped report.json.
 */
package zenvolor

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import zenvolor.db.AppDatabase
import zenvolor.db.RoomReportIssueRepository
import zenvolor.report.IssueType
import java.io.File
import java.util.zip.ZipFile

/** The dashboard's REPORT ISSUE and APP INFO (with its diagnostics export), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DashboardReportTest {
    /**
     * Order 0 installs the loopback-only probes and Bluetooth setup before the order 1 rule
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** FileProvider keeps its roots process-wide; each test has its own files directories. */
    @Before
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The first text containing [part], once one shows. */
    private fun textWith(part: String): String {
        // The query is re-run on every fetch, so the wait also sees nodes that appear later. The
        // first match's Text entries are joined into one string.
        val nodes = compose.onAllNodesWithText(part, substring = true)
        compose.waitUntil(10_000) { nodes.fetchSemanticsNodes().isNotEmpty() }
        return nodes.fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString()
    }

    /** The chooser the app started last, and the file it shares (from the app's external files). */
    private fun sharedIntent(): Intent {
        val shadow = shadowOf(compose.activity.application)
        // Drains the shadow application's queue of started activities until the first
        // ACTION_CHOOSER. The sequence ends at null, so first throws if no chooser was started.
        val chooser = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual share intent, whose MIME type the tests check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * listFiles returns null when the directory is missing, and single requires exactly one
     * exported file inside it.
     */
    private fun exported(dir: String): File = File(compose.activity.getExternalFilesDir(null), dir).listFiles()!!.single()

    @Test
    fun reportIssueSavesTheReportAndSharesItsZip() {
        compose.onNodeWithText("REPORT ISSUE").performScrollTo().performClick()
        compose.onNodeWithText(IssueType.ADAPTER_ISSUE.displayLabel).performClick()
        compose.onNodeWithText("Description").performTextInput("No data after connect")
        compose.onNodeWithText("CREATE REPORT").performClick()
        // The substring Report matches the status line, which must be exactly the saved-and-shared
        // message.
        assertEquals("Report saved and share sheet opened.", textWith("Report "))

        assertEquals("application/zip", sharedIntent().type)
        val saved = RoomReportIssueRepository(AppDatabase.getDb().reportIssueDao()).getLocalReports().single()
        assertEquals(IssueType.ADAPTER_ISSUE to "No data after connect", saved.issueType to saved.userDescription)
        ZipFile(exported("diagnostic_reports")).use { zip ->
            val report = zip.getInputStream(zip.getEntry("report.json")).reader().readText()
            // The report text is the assertion message, so a failure shows what the zip held.
            assertTrue(report, report.contains("No data after connect") && report.contains(saved.reportId))
        }
    }

    @Test
    fun appInfoShowsTheBuildDateAndSharesADiagnosticsExport() {
        compose.onNodeWithText("APP INFO").performScrollTo().performClick()
        compose.onNodeWithText("Build date: 12/15/2026 21:00:00").assertExists()
        compose.onNodeWithText("EXPORT DIAGNOSTICS").performClick()
        assertTrue(textWith("Saved").startsWith("Saved and opened share sheet:"))

        assertEquals("text/plain", sharedIntent().type)
        val snapshot = exported("diagnostics").readText()
        // No adapter is connected in this test, so the snapshot must record
        // connection_state=Disconnected.
        assertTrue(snapshot, snapshot.startsWith("ZenvoLor diagnostics snapshot") && "connection_state=Disconnected" in snapshot)
    }
}
