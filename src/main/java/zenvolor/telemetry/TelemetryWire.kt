package zenvolor.telemetry

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Encodings shared by the telemetry wire: random v4 ids, lowercase hex SHA-256, unpadded base64url,
 * canonical JSON (keys sorted, no whitespace) and the byte strings the installation key signs.
 */
internal object TelemetryWire {
    val json = Json

    private const val MAX_TREE_DEPTH = 32

    fun id(): String = UUID.randomUUID().toString()

    /** True only for a lowercase, canonical version-4 UUID. */
    fun uuid4(value: String): Boolean =
        runCatching { UUID.fromString(value).let { it.version() == 4 && it.toString() == value } }.getOrDefault(false)

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Throws IllegalArgumentException for text that is not base64url. */
    fun unb64(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    fun canonical(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { (key, value) -> JsonPrimitive(key).toString() + ":" + canonical(value) }
        is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
        is JsonPrimitive -> element.toString()
    }

    /** Rejects trees nested deeper than [MAX_TREE_DEPTH]. */
    fun validateTree(element: JsonElement, depth: Int = 0) {
        require(depth <= MAX_TREE_DEPTH) { "telemetry tree too deep" }
        when (element) {
            is JsonObject -> element.values.forEach { validateTree(it, depth + 1) }
            is JsonArray -> element.forEach { validateTree(it, depth + 1) }
            is JsonPrimitive -> Unit
        }
    }

    /** Parses a response object holding every [required] key and no key outside [optional] and [required]. */
    fun strictObject(body: ByteArray, optional: Set<String>, required: Set<String>): JsonObject {
        val obj = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject
        require(obj.keys.containsAll(required) && (optional + required).containsAll(obj.keys)) { "unexpected response fields" }
        return obj
    }

    /** What the service keeps to check a later deletion or recovery secret: SHA-256 over label, NUL, secret. */
    fun verifier(label: String, secret: ByteArray): String =
        b64(MessageDigest.getInstance("SHA-256").digest(label.toByteArray() + 0 + secret))

    fun registrationMessage(challengeId: String, nonce: String, publicKeySpki: ByteArray, keyId: String): ByteArray =
        listOf("DUI1-REGISTER", challengeId, nonce, b64(publicKeySpki), keyId).joinToString("\n").toByteArray()

    fun signedMessage(method: String, path: String, body: ByteArray, timestamp: Long, installationId: String, requestId: String): ByteArray =
        listOf("DUI1-REQUEST", method, path, sha256(body), timestamp.toString(), installationId, requestId).joinToString("\n").toByteArray()

    fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
