/*
 * Two functions turn failures into GoogleSignInError values without recording or throwing
 * anything: credentialError buckets Credential Manager exceptions by their type, and
 * ApiFailure.googleError maps server failures. Either result fits GoogleSignInTrace.failure, which
 * pairs it with the active stage. Java callers see both as static members of
 * GoogleSignInDiagnosticKt.
 */
@file:JvmName("GoogleSignInDiagnosticKt")

package zenvolor.account

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

/**
 * A non-throwing mapping from a Credential Manager failure to a [GoogleSignInError]. Unrecognised failures
 * fall back to [GoogleSignInError.UNKNOWN].
 */
fun credentialError(failure: Exception): GoogleSignInError = when (failure) {
    is GetCredentialCancellationException -> GoogleSignInError.PROVIDER_CANCELLED
    is GetCredentialInterruptedException -> GoogleSignInError.PROVIDER_INTERRUPTED
    is GetCredentialProviderConfigurationException -> GoogleSignInError.PROVIDER_CONFIGURATION
    is GetCredentialUnsupportedException -> GoogleSignInError.PROVIDER_UNSUPPORTED
    is NoCredentialException -> GoogleSignInError.NO_CREDENTIAL
    else -> GoogleSignInError.UNKNOWN
}

/**
 * Maps an [ApiFailure] to a [GoogleSignInError]. The branches stay explicit so new cases fail compilation.
 */
fun ApiFailure.googleError(): GoogleSignInError = when (this) {
    ApiFailure.Unauthorized -> GoogleSignInError.UNAUTHORIZED
    ApiFailure.VerificationDenied -> GoogleSignInError.VERIFICATION_DENIED
    // InvalidCredentials becomes INVALID_LOGIN, not INVALID_CREDENTIAL, which
    // parseGoogleCredential uses only for unreadable Google credential data.
    ApiFailure.InvalidCredentials -> GoogleSignInError.INVALID_LOGIN
    ApiFailure.EmailVerificationRequired -> GoogleSignInError.EMAIL_VERIFICATION
    ApiFailure.AccountLinkRequired -> GoogleSignInError.ACCOUNT_LINK_REQUIRED
    ApiFailure.RateLimited -> GoogleSignInError.RATE_LIMITED
    ApiFailure.Unavailable -> GoogleSignInError.UNAVAILABLE
    ApiFailure.MalformedResponse -> GoogleSignInError.INVALID_RESPONSE
    // UNKNOWN is also credentialError's fallback, so only the stage in a code such as
    // G-COMPLETE-UNKNOWN tells the two sources apart.
    ApiFailure.Unknown -> GoogleSignInError.UNKNOWN
}
