/*
 * Turns the account configuration and a sign-in nonce into a credential request spec, and fails
 * early when Google sign-in cannot be used.
 */
package zenvolor.account

/** Builds the Google credential request from the account configuration. */
internal object GoogleCredentialRequestFactory {
    fun create(
        configuration: AccountConfiguration,
        nonce: String,
        explicitButton: Boolean
    ): GoogleCredentialRequestSpec {
        // Missing configuration raises IllegalStateException, while a blank nonce raises
        // IllegalArgumentException.
        check(configuration.googleConfigured) { "Google authentication is not configured" }
        require(nonce.isNotBlank()) { "Google nonce must not be blank" }
        return GoogleCredentialRequestSpec(
            serverClientId = configuration.androidBackendGoogleClientId,
            nonce = nonce,
            explicitButton = explicitButton,
        )
    }
}
