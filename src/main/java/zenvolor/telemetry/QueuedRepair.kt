/*
 * Holds one queued repair-feedback episode with its body stored as Base64 text.
 */
package zenvolor.telemetry

/** A queued repair-feedback episode. */
data class QueuedRepair(
    val feedbackId: String,
    val bodyBase64: String,
    val bodySha256: String,
) {
    fun body(): ByteArray = TelemetryWire.unb64(bodyBase64)
}
