/*
 * Runs a localhost-only CIO web server for the browser cluster view. Pushed frames are kept in
 * lastFrame, and each one is sent as JSON text to every open WebSocket session. The HTML page and
 * each new socket start from that latest frame. The config POST is gated by the feature gatekeeper
 * twice, around the body read. It then saves through the store and tells every socket that the
 * config changed. isReady turns true only after start() and the engine's ServerReady event, and
 * stop() turns it back to false.
 */
package zenvolor.cluster

import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ServerReady
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import java.io.InputStream
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Hosts the browser cluster UI for one ZenvoLor instance.
 *
 * The server owns the local HTML, bundled assets, WebSocket channel, and cluster configuration
 * endpoint. The caller feeds frames through [push] and can confirm listener availability through
 * [isReady].
 */
class ClusterServer(
    private val assetOpener: (String) -> InputStream,
    private val configStore: ClusterConfigStore,
    private val port: Int = findAvailablePort(startPort = 8765),
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
) : ClusterServerBridge {

    private var engine: EmbeddedServer<*, *>? = null
    private val _isReady = MutableStateFlow(false)
    override val isReady: StateFlow<Boolean> = _isReady.asStateFlow()
    private val sessions = CopyOnWriteArraySet<DefaultWebSocketSession>()

    /**
     * Volatile because push writes this field from the caller's coroutine while route handlers
     * read it on engine threads.
     */
    @Volatile
    private var lastFrame: ClusterDataFrame = ClusterDataFrame()
    override val activePort: Int get() = port

    fun start() {
        val server = embeddedServer(
            CIO,
            port = port,
            host = "127.0.0.1",
        ) {
            installRoutes(this)
            // start(wait = false) returns before the listener is bound, so readiness waits for
            // this event instead.
            monitor.subscribe(ServerReady) { _isReady.value = true }
        }
        engine = server
        server.start(wait = false)
    }

    override suspend fun stop() {
        // Engine stop blocks, so it runs on the IO dispatcher with a 1000 ms grace period and a
        // 2000 ms timeout.
        withContext(Dispatchers.IO) { engine?.stop(1_000, 2_000) }
        _isReady.value = false
        sessions.clear()
    }

    override suspend fun push(frame: ClusterDataFrame) {
        // Stored before broadcasting, so a page load or socket opened during the broadcast already
        // sees this frame.
        lastFrame = frame
        broadcast(clusterJson.encodeToString(frame))
    }

    fun installRoutes(app: Application) {
        app.install(WebSockets)
        app.routing {
            get("/cluster.html") {
                // The placeholders are filled per request, so the page shows the current port and
                // latest frame when it loads.
                val html = assetOpener("cluster/cluster.html")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                    .replace("__PORT__", port.toString())
                    .replace("__INITIAL_FRAME__", clusterJson.encodeToString(lastFrame))
                call.respondText(html, ContentType.Text.Html)
            }
            get("/assets/{path...}") {
                // Tailcard segments are rejoined, so /assets/fonts/a.woff2 becomes "fonts/a.woff2"
                // and is opened as "cluster/assets/fonts/a.woff2".
                val path = call.parameters.getAll("path")?.joinToString("/")
                if (path == null) {
                    call.respond(HttpStatusCode.NotFound)
                    return@get
                }
                try {
                    val bytes = assetOpener("cluster/assets/$path").use { it.readBytes() }
                    call.respondBytes(bytes, contentTypeFor(path))
                } catch (e: Exception) {
                    call.respond(HttpStatusCode.NotFound)
                }
            }
            webSocket("/ws") {
                // Registered before the initial send, so a broadcast racing with the connect still
                // reaches this session.
                sessions.add(this)
                try {
                    send(Frame.Text(clusterJson.encodeToString(lastFrame)))
                    for (ignored in incoming) {
                        // Incoming frames are ignored; the loop only keeps the session open.
                    }
                } finally {
                    // Runs on a normal close and on errors, so broadcast stops targeting dead
                    // sessions.
                    sessions.remove(this)
                }
            }
            get("/config") {
                call.respondText(configStore.load(), ContentType.Application.Json)
            }
            post("/config") {
                if (!gatekeeper.isAllowed(ZenvoLorFeature.CUSTOM_LAYOUTS)) {
                    call.respond(HttpStatusCode.Forbidden)
                    return@post
                }
                // The captured check is run before and again after the suspending body read, so a
                // change while the upload is in progress is still refused.
                val permittedAction = ClusterConfigTransfer.captureCurrentAction(
                    gatekeeper,
                    ZenvoLorFeature.CUSTOM_LAYOUTS,
                )
                if (!permittedAction()) {
                    call.respond(HttpStatusCode.Forbidden)
                    return@post
                }
                val json = call.receiveText()
                if (!permittedAction()) {
                    call.respond(HttpStatusCode.Forbidden)
                    return@post
                }
                // Blocked maps to 403 and Rejected to 400. Sockets are notified only on Completed.
                when (configStore.save(json)) {
                    is CommercialActionResult.Blocked -> {
                        call.respond(HttpStatusCode.Forbidden)
                        return@post
                    }
                    is CommercialActionResult.Rejected -> {
                        call.respond(HttpStatusCode.BadRequest)
                        return@post
                    }
                    is CommercialActionResult.Completed -> notifyConfigChanged()
                }
                call.respondText("""{"ok":true}""", ContentType.Application.Json)
            }
        }
    }

    suspend fun notifyConfigChanged() = broadcast("""{"type":"configUpdated"}""")

    private suspend fun broadcast(message: String) {
        // Iterates over a snapshot. runCatching keeps one failed send from skipping the remaining
        // sessions.
        for (session in sessions.toList()) {
            runCatching { session.send(Frame.Text(message)) }
        }
    }

    /**
     * Matches on the file suffix only. For example, "app.js" gets JavaScript, while an
     * extensionless or unknown file gets octet-stream.
     */
    private fun contentTypeFor(path: String): ContentType = when {
        path.endsWith(".woff2") -> ContentType("font", "woff2")
        path.endsWith(".ttf") -> ContentType("font", "ttf")
        path.endsWith(".woff") -> ContentType("font", "woff")
        path.endsWith(".css") -> ContentType.Text.CSS
        path.endsWith(".js") -> ContentType.Text.JavaScript
        else -> ContentType.Application.OctetStream
    }

    companion object {
        fun findAvailablePort(startPort: Int): Int {
            // Probes eleven ports, for example 8765 through 8775. Each test socket is closed right
            // away, so the port is free only at probe time.
            for (candidate in startPort..startPort + 10) {
                try {
                    ServerSocket(candidate).use { return candidate }
                } catch (e: Exception) {
                    // Try the next local port.
                }
            }
            // If none of the eleven ports could be bound, the start port is returned anyway.
            return startPort
        }
    }
}
