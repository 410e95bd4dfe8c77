package zenvolor.telemetry

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The installation's P-256 key, kept in the Android Keystore and made on first use. Signs with
 * SHA256withECDSA; [publicKeySpki] is the X.509 SubjectPublicKeyInfo encoding.
 */
internal class AndroidInstallationSigner(
    private val keyStore: () -> KeyStore = { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } },
) : InstallationSigner {
    override val publicKeySpki: ByteArray
        get() = existingPublicKeySpki(keyStore()) ?: generate().let { requireNotNull(existingPublicKeySpki(keyStore())) }

    override fun sign(message: ByteArray): ByteArray {
        val store = keyStore()
        val key = store.getKey(ALIAS, null) as? PrivateKey ?: generate().let { store.getKey(ALIAS, null) as PrivateKey }
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(message)
            sign()
        }
    }

    private fun generate() {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
        }.generateKeyPair()
    }

    companion object {
        private const val ALIAS = "zenvolor.telemetry.installation.v1"

        /** The stored key's public half, or null when no key has been made (never creates one). */
        fun existingPublicKeySpki(keyStore: KeyStore?): ByteArray? =
            keyStore?.getCertificate(ALIAS)?.publicKey?.encoded
    }
}
