/*
 * Sends telemetry HTTP requests to a fixed base URL through HttpURLConnection, without following
 * redirects or attaching ambient cookies. The constructor accepts only a bare base URL. request
 * then limits paths to the telemetry API, routes non-loopback hosts through selectedNetwork when
 * one is set, and writes bodies for POST and PUT. It returns the status, a body of at most 65536
 * bytes and a clamped Retry-After value.
 */
package zenvolor.telemetry

import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/** Non-redirecting transport for the loopback endpoint or, when allowed, a non-loopback HTTPS endpoint. */
public class LocalTelemetryTransport @Throws(URISyntaxException::class) private constructor(
    baseUrl: String,
    pilotHttps: Boolean,
) : TelemetryTransport {
    /**
     * Read on each request; when set, non-loopback connections are opened through this network.
     */
    @Volatile
    public var selectedNetwork: Network? = null
    private val base: String

    init {
        val uri = URI(baseUrl)
        require(((uri.scheme in setOf("http", "https") && uri.host == "127.0.0.1") ||
            (pilotHttps && uri.scheme == "https" && uri.host != null && uri.host != "127.0.0.1")) && uri.userInfo == null)
        // The base may have no path beyond an optional slash, no query and no fragment. Trailing
        // slashes are trimmed so request paths join without a double slash.
        require(uri.rawQuery == null && uri.rawFragment == null && (uri.path.isNullOrEmpty() || uri.path == "/"))
        base = baseUrl.trimEnd('/')
    }

    @Throws(URISyntaxException::class)
    public constructor(baseUrl: String) : this(baseUrl, false)

    @Throws(IOException::class)
    override fun request(
        method: String,
        path: String,
        body: ByteArray,
        headers: Map<String, String>,
    ): WireResponse {
        // Paths must sit under the v1 telemetry prefix or equal the v2 consent-policy path, and
        // may contain no query and no '..'.
        require((path.startsWith("/api/v1/telemetry/") || path == "/api/v2/telemetry/consent-policy/") &&
            '?' !in path && ".." !in path)
        val url = URL("$base$path")
        val connection = (if (url.host == "127.0.0.1") url.openConnection()
        else selectedNetwork?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 30_000
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        // Send an empty Cookie header so no ambient cookie is attached.
        connection.setRequestProperty("Cookie", "")
        if (method == "GET") connection.setRequestProperty("Content-Length", "0")
        // Caller headers are applied last, so they override Accept, the empty Cookie and the GET
        // Content-Length.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (method in setOf("POST", "PUT")) {
            connection.doOutput = true
            // Fixed-length streaming sends exactly body.size bytes without buffering the whole
            // request.
            connection.setFixedLengthStreamingMode(body.size)
            // The JSON Content-Type is a default used only when the caller supplied none in any
            // letter case.
            if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body) }
        }
        try {
            val status = connection.responseCode
            // Error statuses read errorStream, which may be null; a null stream gives an empty
            // body.
            val response = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(4096)
                        // Reading stops once more than 65536 bytes are buffered, and the require
                        // below then rejects the oversized body with IllegalArgumentException.
                        while (output.size() <= 65536) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                } ?: ByteArray(0)
            require(response.size <= 65536)
            // A non-numeric Retry-After becomes null; numeric values are clamped to 0..21600.
            val retryAfter = connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0, 21_600)
            return WireResponse(status, response, retryAfter)
        } finally {
            // The connection is disconnected even when reading or the size check throws.
            connection.disconnect()
        }
    }

    public companion object {
        /** Internal-pilot transports are not available; always throws. */
        public fun forInternalPilot(config: InternalPilotConfig): LocalTelemetryTransport =
            throw IllegalStateException("Check failed.")

        /** Builds a transport that also accepts a non-loopback HTTPS base URL. */
        @Throws(URISyntaxException::class)
        public fun forPublic(config: PublicTelemetryConfig): LocalTelemetryTransport =
            LocalTelemetryTransport(config.baseUrl, true)
    }
}
