/*
 * Validates a stored upload receipt on construction and converts it to shareable text and to JSON
 * whose keys fromJson reads back, so decoded receipts pass the same checks.
 */
package zenvolor.telemetry

import java.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class LocalUploadReceipt(
    val receiptId: String,
    val status: String,
    val acceptedAt: String,
) {
    init {
        require(TelemetryWire.uuid4(receiptId))
        require(status in setOf("accepted", "canonicalized"))
        // The parsed Instant is discarded; parsing only makes non-ISO-8601 text throw.
        Instant.parse(acceptedAt)
    }

    fun copyText(): String =
        "Receipt: $receiptId\nStatus (last observed): $status\nAccepted at: $acceptedAt"

    fun toJson(): JsonObject = buildJsonObject {
        put("receipt_id", receiptId)
        put("status", status)
        put("accepted_at", acceptedAt)
    }

    companion object {
        /**
         * A missing key throws from getValue before init runs.
         */
        fun fromJson(obj: JsonObject) = LocalUploadReceipt(
            obj.getValue("receipt_id").jsonPrimitive.content,
            obj.getValue("status").jsonPrimitive.content,
            obj.getValue("accepted_at").jsonPrimitive.content,
        )
    }
}
