@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.cluster

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.account.AccountConfiguration
import zenvolor.account.AccountRuntimeHolder
import zenvolor.account.FileSessionStore
import zenvolor.account.SessionKeyProvider

/**
 * Settings -> CLUSTER SETTINGS -> SAVE / LOAD LAYOUT -> APPLY pasted JSON: refused while the account
 * is FREE, stored in ClusterConfigStore once the test's own grant gives PLUS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClusterLayoutAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = AccountRuntimeHolder.reset()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test(timeout = 120_000)
    fun pastedLayoutIsRefusedForFreeAndAppliedWithPlus() {
        AccountBackendStandIn().use { standIn ->
            AccountRuntimeHolder.reset()
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            val runtime = AccountRuntimeHolder.initialize(
                context,
                AccountConfiguration(standIn.baseUrl.replace("127.0.0.1", "localhost"), ""),
                FileSessionStore(Files.createTempFile("session", ".bin"), object : SessionKeyProvider {
                    override fun getOrCreate() = key
                }),
            )
            runBlocking { runtime.service.signup("cluster@example.com", "a-long-password-1") }
            ActivityScenario.launch(MainActivity::class.java)
            compose.onNodeWithTag("settings-button").performClick()
            compose.onNodeWithText("CLUSTER SETTINGS").performScrollTo().performClick()
            compose.onNodeWithText("SAVE / LOAD LAYOUT").performScrollTo().performClick()
            val json = """{"slots":["rpm","speed"]}"""
            compose.onNode(hasSetTextAction()).performTextInput(json)
            compose.onNodeWithText("APPLY").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("Apply failed.")

            runBlocking {
                standIn.grant("cluster@example.com", plus = true)
                runtime.service.refresh()
            }
            compose.onNodeWithText("APPLY").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("Applied.")
            assertEquals(json, ClusterConfigStore(context.filesDir).load())
        }
    }
}
