/*
 * Signs telemetry policies with an Ed25519 key created for each test instance. It verifies them
 * through a PolicyTrustRoot built from that key's base64 public key. Signatures cover
 * TelemetryWire.canonical of the policy, so key order is irrelevant, but a changed value or a
 * shortened signature fails verification. The trust root and CollectorRegistry.parse must throw
 * IllegalArgumentException on input that is not exactly what they accept. The file-level
 * suppression lets the test reach members that would not otherwise be visible to it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.telemetry

import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryPolicySignatureTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own random key.
     */
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    private val root = PolicyTrustRoot.fromBase64(TelemetryWire.b64(key.generatePublicKey().encoded))

    /**
     * The signer is set up to sign with the private key, then signs the UTF-8 bytes of the
     * canonical JSON text.
     */
    private fun sign(policy: JsonObject): ByteArray = Ed25519Signer().run {
        init(true, key)
        val message = TelemetryWire.canonical(policy).toByteArray()
        update(message, 0, message.size)
        generateSignature()
    }

    @Test
    fun policySignatureCoversTheCanonicalFormOnly() {
        val policy = buildJsonObject { put("policy_version", 3); put("collection_enabled", true); put("key_id", "k") }
        val reordered = buildJsonObject { put("key_id", "k"); put("collection_enabled", true); put("policy_version", 3) }
        val signature = sign(policy)
        // The reordered object produces the same canonical bytes, so the signature made over the
        // original still verifies.
        assertTrue(root.verify(TelemetryWire.canonical(reordered).toByteArray(), signature))
        val tampered = JsonObject(policy + ("collection_enabled" to JsonPrimitive(false)))
        assertFalse(root.verify(TelemetryWire.canonical(tampered).toByteArray(), signature))
        // An Ed25519 signature is 64 bytes; the 63-byte copy must make verify return false rather
        // than throw.
        assertFalse(root.verify(TelemetryWire.canonical(policy).toByteArray(), signature.copyOf(63)))
    }

    @Test
    fun trustRootAndRegistryRejectAnythingButTheirExactBytes() {
        val encoded = TelemetryWire.b64(key.generatePublicKey().encoded)
        // The 43rd character carries 2 spare bits; a value with them set is not the canonical encoding.
        val last = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".let { it[(it.indexOf(encoded.last()) or 1)] }
        // Only the last character changes, so length and alphabet stay valid.
        assertThrows(IllegalArgumentException::class.java) { PolicyTrustRoot.fromBase64(encoded.dropLast(1) + last) }
        val drift = assertThrows(IllegalArgumentException::class.java) {
            // A registry holding only these two version fields is refused; the exception message
            // must be exactly registry_drift.
            CollectorRegistry.parse("{\"registry_version\":6,\"wire_schema_version\":1}".toByteArray())
        }
        assertEquals("registry_drift", drift.message)
    }
}
