/*
 * Runs ClusterServer over real HTTP and WebSocket on the loopback address, with a FREE gatekeeper
 * and page assets read from the source tree. It checks that the served page has the port and the
 * default frame written into it. A new WebSocket client first gets that default frame, then each
 * pushed frame. A config upload is answered 403 and the store stays empty. The server is stopped
 * in finally, even when an assertion fails.
 */
package zenvolor.cluster

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

class ClusterServerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun servesPagePushesFramesAndRefusesFreeConfigUpload() {
        val store = ClusterConfigStore(tmp.newFolder())
        // The relative path resolves against the working directory, so the test has to run from
        // the module folder.
        val server = ClusterServer(
            assetOpener = { File("src/main/assets", it).inputStream() },
            configStore = store,
            gatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
        )
        server.start()
        try {
            val deadline = System.currentTimeMillis() + 10_000
            // Polls isReady every 20 ms for up to 10 seconds; a timeout is not itself a failure,
            // so later requests would fail instead.
            while (!server.isReady.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
            val base = "127.0.0.1:${server.activePort}"
            val http = HttpClient.newHttpClient()

            val page = http.send(HttpRequest.newBuilder(URI("http://$base/cluster.html")).build(), HttpResponse.BodyHandlers.ofString()).body()
            assertTrue(page.contains("window.CLUSTER_PORT = ${server.activePort};"))
            // The expected script line holds the default ClusterDataFrame encoded with
            // clusterJson.
            assertTrue(page.contains("window.INITIAL_FRAME = ${clusterJson.encodeToString(ClusterDataFrame())};"))

            val messages = LinkedBlockingQueue<String>()
            val ws = http.newWebSocketBuilder().buildAsync(URI("ws://$base/ws"), object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    messages.add(data.toString())
                    // request(1) asks for one more message; without it the listener gets nothing
                    // after the first.
                    webSocket.request(1)
                    return null
                }
            }).get(10, TimeUnit.SECONDS)
            // poll returns null if nothing arrives within 10 seconds, and the equality then fails.
            assertEquals(clusterJson.encodeToString(ClusterDataFrame()), messages.poll(10, TimeUnit.SECONDS))
            val frame = ClusterDataFrame(rpm = 3000.0, isConnected = true)
            runBlocking { server.push(frame) }
            assertEquals(clusterJson.encodeToString(frame), messages.poll(10, TimeUnit.SECONDS))
            // abort drops the socket at once, with no close handshake, before the upload check.
            ws.abort()

            // FREE has no CUSTOM_LAYOUTS: the upload is refused and nothing is stored.
            val post = http.send(
                HttpRequest.newBuilder(URI("http://$base/config")).POST(HttpRequest.BodyPublishers.ofString("""{"slots":[]}""")).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // 403 is the refusal; the load below confirms nothing was stored.
            assertEquals(403, post.statusCode())
            assertEquals("{}", store.load())
        } finally {
            // runBlocking is needed because stop is called from plain test code.
            runBlocking { server.stop() }
        }
    }
}
