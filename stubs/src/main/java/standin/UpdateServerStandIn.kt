// Stand-in for the app's update server (https://updates.example): serves the release manifest at
// /update/latest.json and release APKs under /release/, on 127.0.0.1 only (port chosen by the system).
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking

class UpdateServerStandIn(
    private val manifestJson: String,
    private val releases: Map<String, ByteArray>,
) : AutoCloseable {
    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            get("/update/latest.json") { call.respondText(manifestJson, ContentType.Application.Json) }
            get("/release/{name}") {
                val bytes = releases[call.parameters["name"]]
                if (bytes == null) call.respondText("not found", status = HttpStatusCode.NotFound)
                else call.respondBytes(bytes, ContentType.parse("application/vnd.android.package-archive"))
            }
        }
    }.start(wait = false)

    val baseUrl: String = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    override fun close() = server.stop(0, 0)
}
