package zenvolor.ui.cluster

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.cluster.ClusterConfigStore
import zenvolor.cluster.ClusterServerHolder
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/** Dashboard GAUGE CLUSTER -> ClusterWebView on the loopback cluster server's page -> back to the dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClusterModeAppTest {
    /**
     * Order 0 puts this rule outside the Compose rule.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    /**
     * Empty because each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun stopServer() {
        // stop is a suspend call, so it runs blocking. clearIfSame gets the stopped instance, so
        // the holder is cleared only while it still holds that server.
        ClusterServerHolder.serverOrNull()?.let { runBlocking { it.stop() }; ClusterServerHolder.clearIfSame(it) }
        // Resets the account runtime so the next test starts with no signed-up account.
        AccountRuntimeHolder.reset()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    @Test(timeout = 120_000)
    fun gaugeClusterShowsTheServersPageAndBackReturnsToTheDashboard() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("GAUGE CLUSTER").performScrollTo().performClick()

        val pageUrl = "http://127.0.0.1:${ClusterServerHolder.serverOrNull()!!.activePort}/cluster.html"
        var webView: WebView? = null
        // onActivity runs on the activity's thread, so the view tree is searched there on each
        // poll until the URL matches, for up to 20 seconds.
        compose.waitUntil(20_000) {
            scenario.onActivity { webView = it.window.decorView.findWebView() }
            webView?.url == pageUrl
        }
        // Fetches the page independently over plain HTTP; on failure the body becomes the
        // assertion message.
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(pageUrl)).build(), HttpResponse.BodyHandlers.ofString())
        assertTrue(page.body(), page.body().contains("ZenvoLor Cluster"))

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waits for the dashboard text to return, then checks that no WebView is left in the
        // hierarchy.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("GAUGE CLUSTER")).fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { assertTrue(it.window.decorView.findWebView() == null) }
    }

    /**
     * The page's long-press (ZenvoLorBridge) opens the gauge sheet only with CUSTOM_LAYOUTS; a picked sensor is
     * assigned on the page, and the page's save of the layout reaches ClusterConfigStore.
     */
    @Test(timeout = 120_000)
    fun gaugeLongPressPicksASensorForTheGaugeWithCustomLayouts() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The returned runtime is kept so the feature can be granted later on the same account.
        val runtime = signUpOnStandIn(context, standIn, "gauges@example.com")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("GAUGE CLUSTER").performScrollTo().performClick()
        var webView: WebView? = null
        compose.waitUntil(20_000) {
            scenario.onActivity { webView = it.window.decorView.findWebView() }
            // Any loaded URL is enough here because this test works through the bridge, not the
            // page content.
            webView?.url != null
        }
        // The shadow exposes registered JavaScript interfaces and the last JavaScript the WebView
        // evaluated.
        val page = shadowOf(webView!!)
        val bridge = page.getJavascriptInterface("ZenvoLorBridge") as ZenvoLorBridge

        bridge.onGaugeLongPress(1)
        compose.waitForIdle()
        // Before the grant, the long-press opens no sheet, so no GAUGE 1 text exists.
        assertTrue(compose.onAllNodes(hasText("GAUGE 1")).fetchSemanticsNodes().isEmpty())

        runtime.grantOnStandIn(standIn, "gauges@example.com", ZenvoLorFeature.CUSTOM_LAYOUTS)
        bridge.onGaugeLongPress(1)
        compose.onNodeWithText("GAUGE 1").assertExists()
        compose.onNodeWithText("Engine coolant temperature", substring = true).performClick()
        // The wait below expects the speed entry, the second one clicked, to be the value sent to
        // the page for slot 1.
        compose.onNodeWithText("Vehicle speed (010D)", substring = true).performClick()
        compose.waitUntil(10_000) { page.lastEvaluatedJavascript.contains("assignGaugeSlot(1,\"speed\")") }

        val layout = """{"slots":["rpm","speed","coolant","fuelLevel"],"options":{}}"""
        bridge.saveConfig(layout)
        // The saved text must come back from the store in the app's files directory exactly as
        // given.
        compose.waitUntil(10_000) { ClusterConfigStore(context.filesDir).load() == layout }
    }

    companion object {
        /**
         * Shared by both tests; started in the BeforeClass method and stopped in the AfterClass
         * method.
         */
        private lateinit var standIn: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { standIn = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(standIn)
    }
}
