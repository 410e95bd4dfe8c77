@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.update

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.UpdateServerStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.db.AppDatabase
import zenvolor.update.manifest.ManifestGenerationArgs
import zenvolor.update.manifest.ManifestGenerationResult
import zenvolor.update.manifest.ManifestGenerator
import zenvolor.updateManifestUrl

/** Settings -> CHECK FOR UPDATES -> Check now: the update dialog shows the update server stand-in's release. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateCheckAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val defaultManifestUrl = updateManifestUrl

    @After
    fun tearDown() {
        updateManifestUrl = defaultManifestUrl
        AppDatabase.getDb().close()
    }

    @Test(timeout = 120_000)
    fun checkNowShowsTheServersNewerRelease() {
        val manifest = ManifestGenerator.generate(
            ManifestGenerationArgs(
                versionName = "1.2.3", versionCode = 200, downloadUrl = "https://updates.example/release/DashUI-v1.2.3.apk",
                sha256 = "ab".repeat(32), sizeBytes = 5_767_168, publishedAt = "2026-12-01T10:00:00Z", releaseNotes = listOf("Faster scans"),
            )
        ) as ManifestGenerationResult.Success
        UpdateServerStandIn(manifest.json, emptyMap()).use { standIn ->
            updateManifestUrl = standIn.baseUrl + "/update/latest.json"
            AppDatabase.initForTest(context)
            ActivityScenario.launch(MainActivity::class.java)
            compose.onNodeWithTag("settings-button").performClick()
            compose.onNodeWithText("CHECK FOR UPDATES").performScrollTo().performClick()
            compose.onNodeWithText("Check now").performClick()

            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Update available: v1.2.3")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("• Faster scans").assertExists()
        }
    }
}
