/*
 * Holds a queued enhanced-metrics batch whose body is kept as Base64 text.
 */
package zenvolor.telemetry

/** A queued enhanced-metrics batch. */
data class QueuedEnhanced(
    val uploadId: String,
    val bodyBase64: String,
    val bodySha256: String,
    val contentType: String,
    val artifactSha256: String,
) {
    /**
     * Decodes again on every call, since nothing is cached.
     */
    fun body(): ByteArray = TelemetryWire.unb64(bodyBase64)
}
