/*
 * Abstracts a per-installation signing key that exposes its public key in SPKI encoding and signs
 * raw message bytes.
 */
package zenvolor.telemetry

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

interface InstallationSigner {
    val publicKeySpki: ByteArray

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun sign(message: ByteArray): ByteArray
}
