@file:JvmName("GoogleCredentialServiceKt")

package zenvolor.account

import androidx.credentials.Credential
import androidx.credentials.CustomCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

/**
 * Reads the ID token out of Google credential data. Only Google ID token credentials are accepted; anything
 * else, or data that cannot be decoded, fails at the parsing stage.
 */
fun parseGoogleCredential(credential: Credential): String {
    // Only the plain and SIWG Google ID token credential types are accepted; any other credential
    // fails before its data is decoded.
    if (credential !is CustomCredential ||
        (credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL" &&
            credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL")
    ) {
        throw GoogleCredentialFailure(GoogleSignInStage.PARSING, GoogleSignInError.UNSUPPORTED_CREDENTIAL)
    }
    return try {
        GoogleIdTokenCredential.createFrom(credential.data).idToken
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw GoogleCredentialFailure(GoogleSignInStage.PARSING, GoogleSignInError.INVALID_CREDENTIAL)
    }
}
