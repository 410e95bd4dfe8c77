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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.cluster.ClusterServerHolder

/** Dashboard GAUGE CLUSTER -> ClusterWebView on the loopback cluster server's page -> back to the dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClusterModeAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun stopServer() {
        ClusterServerHolder.serverOrNull()?.let { runBlocking { it.stop() }; ClusterServerHolder.clearIfSame(it) }
    }

    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    @Test(timeout = 120_000)
    fun gaugeClusterShowsTheServersPageAndBackReturnsToTheDashboard() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("GAUGE CLUSTER").performScrollTo().performClick()

        val pageUrl = "http://127.0.0.1:${ClusterServerHolder.serverOrNull()!!.activePort}/cluster.html"
        var webView: WebView? = null
        compose.waitUntil(20_000) {
            scenario.onActivity { webView = it.window.decorView.findWebView() }
            webView?.url == pageUrl
        }
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(pageUrl)).build(), HttpResponse.BodyHandlers.ofString())
        assertTrue(page.body(), page.body().contains("ZenvoLor Cluster"))

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("GAUGE CLUSTER")).fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { assertTrue(it.window.decorView.findWebView() == null) }
    }
}
