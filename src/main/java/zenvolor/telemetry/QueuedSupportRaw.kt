/*
 * Holds a queued support raw-upload request, with its body as Base64 and an authorization expiry
 * string.
 */
package zenvolor.telemetry

/** A queued support raw-upload request. */
data class QueuedSupportRaw(
    val uploadId: String,
    val bodyBase64: String,
    val bodySha256: String,
    val contentType: String,
    val artifactSha256: String,
    val authorizationExpiresAt: String,
) {
    /**
     * Returns freshly decoded bytes on each call.
     */
    fun body(): ByteArray = TelemetryWire.unb64(bodyBase64)
}
