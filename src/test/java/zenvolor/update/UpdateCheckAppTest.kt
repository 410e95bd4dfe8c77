@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.update

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.MessageDigest
import standin.UpdateServerStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.db.AppDatabase
import zenvolor.update.manifest.ManifestGenerationArgs
import zenvolor.update.manifest.ManifestGenerationResult
import zenvolor.update.manifest.ManifestGenerator
import zenvolor.vin.HttpsStandInProxy

/**
 * Settings -> CHECK FOR UPDATES -> Check now: the update dialog shows the release of the update server
 * stand-in, reached as https://updates.example; Install Update downloads its APK (the app's package at the
 * promised version, signed by the stand-in's own key), which passes size and SHA-256 and is refused at the
 * APK inspection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateCheckAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val apk = UpdateServerStandIn.releaseApk("dev.zenvolor", versionCode = 200, versionName = "1.2.3")
    private val manifest = ManifestGenerator.generate(
        ManifestGenerationArgs(
            versionName = "1.2.3", versionCode = 200, downloadUrl = "https://updates.example/release/DashUI-v1.2.3.apk",
            sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
            sizeBytes = apk.size.toLong(), publishedAt = "2026-12-01T10:00:00Z", releaseNotes = listOf("Faster scans"),
        )
    ) as ManifestGenerationResult.Success

    @get:Rule(order = 2)
    val updateServer = HttpsStandInProxy { UpdateServerStandIn(manifest.json, mapOf("DashUI-v1.2.3.apk" to apk)) }

    @After
    fun tearDown() {
        AppDatabase.getDb().close()
    }

    @Test(timeout = 120_000)
    fun checkNowShowsTheServersNewerReleaseAndInstallRefusesItsApk() {
        AppDatabase.initForTest(context)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CHECK FOR UPDATES").performScrollTo().performClick()
        compose.onNodeWithText("Check now").performClick()

        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Update available: v1.2.3")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("• Faster scans").assertExists()

        compose.onNodeWithText("Install Update").performClick()
        val refusal = hasText("Unable to install:", substring = true)
        compose.waitUntil(20_000) { compose.onAllNodes(refusal).fetchSemanticsNodes().isNotEmpty() }
        val text = compose.onNode(refusal).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // Size and SHA-256 passed (the inspection runs only on a verified download); the signer check needs the
        // archive's certificates, which the package manager here can't read, so the APK is refused as invalid.
        assertTrue(text, text.startsWith("Unable to install: Unable to parse APK archive at "))
    }
}
