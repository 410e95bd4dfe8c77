/*
 * Obtains a Google ID token through Android Credential Manager and clears the stored credential
 * state. requestIdToken builds a request spec from the configuration, nonce and button flag, turns
 * it into one of two Google options, asks Credential Manager for a credential and hands the
 * returned credential to parseGoogleCredential. Any request error other than cancellation becomes
 * a GoogleCredentialFailure tagged with the CREDENTIAL stage.
 */
package zenvolor.account

import android.content.Context

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption

import java.util.concurrent.CancellationException

internal class CredentialManagerGoogleCredentialService(
    private val context: Context,
    private val configuration: AccountConfiguration,
    private val credentialManager: CredentialManager = CredentialManager.create(context),
) : GoogleCredentialService {
    override suspend fun requestIdToken(nonce: String, explicitButton: Boolean): String {
        val spec = GoogleCredentialRequestFactory.create(configuration, nonce, explicitButton)
        // The branch follows the flag on the built spec, not the parameter directly.
        val option = if (spec.explicitButton) {
            GetSignInWithGoogleOption.Builder(spec.serverClientId)
                .setNonce(spec.nonce)
                .build()
        } else {
            // Lists every Google account on the device, not only previously authorized ones, and
            // never signs in automatically, so the user always chooses.
            GetGoogleIdOption.Builder()
                .setServerClientId(spec.serverClientId)
                .setNonce(spec.nonce)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
        }
        val response = try {
            credentialManager.getCredential(context, GetCredentialRequest(listOf(option)))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw GoogleCredentialFailure(GoogleSignInStage.CREDENTIAL, credentialError(error))
        }
        return parseGoogleCredential(response.credential)
    }

    override suspend fun clearCredentialState() {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
}
