/*
 * Hands back the session SecretKey, creating it on first use, through one call that does not
 * suspend.
 */
package zenvolor.account

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Returns the session [SecretKey], creating it when it does not exist yet.
 */
interface SessionKeyProvider {
    /**
     * These checked key store and crypto exceptions are declared for Java callers; Kotlin callers
     * are not forced to catch them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun getOrCreate(): SecretKey
}
