package zenvolor.telemetry

/** A queued, fully-serialised upload chunk. [body] decodes its bytes. */
data class QueuedChunk(
    val uploadId: String,
    val bodyBase64: String,
    val bodySha256: String,
    val sessionId: String,
    val sequence: Int,
    val collectorIds: Set<String> = setOf("environment"),
    val priority: Int = 0,
) {
    /**
     * Bytes stay Base64 text so data-class equality compares content, not array identity.
     */
    fun body(): ByteArray = TelemetryWire.unb64(bodyBase64)
}
