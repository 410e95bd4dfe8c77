/*
 * Holds a 32-byte Ed25519 public key, parsed from unpadded base64url text, and checks detached
 * signatures against it with Bouncy Castle.
 */
package zenvolor.telemetry

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class PolicyTrustRoot private constructor(private val raw: ByteArray) {
    fun verify(
        message: ByteArray,
        signature: ByteArray,
    ): Boolean {
        // Ed25519 signatures are 64 bytes, so any other length is rejected before any crypto work.
        if (signature.size != 64) return false
        return try {
            Ed25519Signer()
                .apply {
                    init(false, Ed25519PublicKeyParameters(raw, 0))
                    update(message, 0, message.size)
                }.verifySignature(signature)
        } catch (_: RuntimeException) {
            false
        }
    }

    companion object {
        /**
         * 43 unpadded base64url characters carry 258 bits, enough for exactly 32 bytes.
         */
        private val ENCODING = Regex("[A-Za-z0-9_-]{43}")

        fun fromBase64(value: String): PolicyTrustRoot {
            require(ENCODING.matches(value))
            val bytes =
                try {
                    TelemetryWire.unb64(value)
                } catch (_: IllegalArgumentException) {
                    throw IllegalArgumentException("invalid policy root")
                }
            // Re-encoding must reproduce the input exactly, so only one text form is accepted per
            // key.
            require(bytes.size == 32 && TelemetryWire.b64(bytes) == value)
            // The decoded array is copied, so the instance keeps its own key bytes.
            return PolicyTrustRoot(bytes.copyOf())
        }
    }
}
