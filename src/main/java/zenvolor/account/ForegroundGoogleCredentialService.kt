/*
 * Forwards Google credential calls to a provider tied to whichever Activity is currently bound.
 * bind builds a provider for the Activity and returns a handle whose close drops that binding, and
 * a later bind replaces an earlier one. Writes to the shared binding go through lock, while the
 * credential calls read the volatile field without locking.
 */
package zenvolor.account

import android.app.Activity
import androidx.credentials.CredentialManager

class ForegroundGoogleCredentialService(
    private val configuration: AccountConfiguration,
    private val providerFactory: (Activity, AccountConfiguration) -> GoogleCredentialService =
        { activity, config ->
            CredentialManagerGoogleCredentialService(
                activity,
                config,
                CredentialManager.create(activity),
            )
        }
) : GoogleCredentialService {

    private data class Binding(
        val token: Any,
        val provider: GoogleCredentialService
    )

    fun bind(activity: Activity): AutoCloseable = bindProvider(providerFactory(activity, configuration))

    private fun bindProvider(provider: GoogleCredentialService): AutoCloseable {
        /**
         * A new object identifies this binding, so a stale handle that is closed late cannot clear
         * a newer binding.
         */
        val token = Any()
        synchronized(lock) { binding = Binding(token, provider) }
        // Closing only unbinds if no newer binding has replaced this one.
        return AutoCloseable {
            synchronized(lock) {
                if (binding?.token === token) binding = null
            }
        }
    }

    @Volatile
    private var binding: Binding? = null
    private val lock = Any()

    override suspend fun requestIdToken(nonce: String, explicitButton: Boolean): String {
        // Without a bound Activity a token request fails, whereas clearCredentialState below
        // quietly does nothing.
        val provider = binding?.provider
            ?: throw IllegalStateException("Google sign-in requires a foreground Activity")
        return provider.requestIdToken(nonce, explicitButton)
    }

    override suspend fun clearCredentialState() {
        binding?.provider?.clearCredentialState()
    }

    internal fun bindProviderForTest(provider: GoogleCredentialService): AutoCloseable =
        bindProvider(provider)

    internal fun currentProviderForTest(): GoogleCredentialService? = binding?.provider

    internal fun clearBinding() {
        synchronized(lock) { binding = null }
    }
}
