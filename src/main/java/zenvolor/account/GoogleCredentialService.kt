package zenvolor.account

import android.content.pm.PackageManager

/**
 * The Credential Manager boundary. [requestIdToken] acquires a Google ID token.
 *
 * [clearCredentialState] clears the Credential Manager provider state.
 */
interface GoogleCredentialService {
    suspend fun requestIdToken(nonce: String, explicitButton: Boolean): String

    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun clearCredentialState()
}
