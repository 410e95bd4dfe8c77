package zenvolor.telemetry

import java.io.IOException

/** Sends one telemetry request and returns the wire response. */
interface TelemetryTransport {
    /**
     * Defaults send an empty body with no extra headers.
     */
    @Throws(IOException::class)
    fun request(
        method: String,
        path: String,
        body: ByteArray = ByteArray(0),
        headers: Map<String, String> = emptyMap(),
    ): WireResponse
}
