package zenvolor.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class AccountService(
    private val api: ZenvoLorApi,
    private val sessionStore: SessionStore,
    private val googleCredentialService: GoogleCredentialService? = null,
) {
    internal val _state = CommittedAccountState()
    private val _googleDiagnostic = MutableStateFlow<GoogleSignInDiagnostic?>(null)

    // Google sign-in: runs the challenge, credential, exchange and store steps,
    // then refreshes from the new session and reports any failure to the state.
    suspend fun loginWithGoogle(explicitButton: Boolean) {
        // A null operation means this sign-in must not start, so nothing is cleared or recorded.
        val operation = beginSignIn() ?: return
        // Clears the diagnostic from any earlier attempt before this one begins.
        commit(operation) { _googleDiagnostic.value = null }
        val trace = GoogleSignInTrace()
        val service = googleCredentialService
        if (service == null) {
            commit(operation) { _state.value = AccountState.Error("Google sign-in is not configured on this build.", operation.authEpoch) }
            return
        }
        try {
            trace.enter(GoogleSignInStage.CHALLENGE)
            val challenge = api.issueGoogleChallenge()
            when (challenge) {
                is ApiResult.Failure -> {
                    googleFailure(operation, trace, googleError(challenge.error), challenge.httpStatus)
                    commit(operation) { applyFailure(challenge.error, null) }
                    return
                }
                is ApiResult.Success -> Unit
            }
            // Stops silently if this operation is no longer current once the challenge call
            // returns.
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.CREDENTIAL)
            val idToken = service.requestIdToken(challenge.value.nonce, explicitButton)
            // The token request can suspend for a long time, so currency is checked again before
            // using its result.
            if (!current(operation)) return
            trace.passed()
            // PARSING does no separate work here; it is entered and passed at once so the trace
            // still records it.
            trace.enter(GoogleSignInStage.PARSING)
            trace.passed()
            trace.enter(GoogleSignInStage.COMPLETE)
            val exchange = api.completeGoogleExchange(challenge.value.challengeId, idToken)
            when (exchange) {
                is ApiResult.Failure -> {
                    googleFailure(operation, trace, googleError(exchange.error), exchange.httpStatus)
                    commit(operation) { applyFailure(exchange.error, null) }
                    return
                }
                is ApiResult.Success -> Unit
            }
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.STORE)
            // The token is stored only through commit, like the state changes, so the write is
            // tied to this operation.
            commit(operation) { sessionStore.write(exchange.value.sessionToken) }
            if (!current(operation)) return
            trace.passed()
            trace.enter(GoogleSignInStage.REFRESH)
            refreshFromSession(exchange.value.sessionToken, operation, trace)
        } catch (e: CancellationException) {
            // Record the stage that was cancelled without committing an error state,
            // then rethrow so the cancellation keeps propagating.
            googleFailure(operation, trace, GoogleSignInError.COROUTINE_CANCELLED)
            throw e
        } catch (e: Exception) {
            // A failure reported at PARSING means the credential stage itself completed.
            if (e is GoogleCredentialFailure) {
                if (e.stage == GoogleSignInStage.PARSING) {
                    trace.passed()
                }
                trace.enter(e.stage)
            }
            // Exceptions that are not GoogleCredentialFailure are reported as UNKNOWN.
            val cause = (e as? GoogleCredentialFailure)?.error ?: GoogleSignInError.UNKNOWN
            val failure = googleFailure(operation, trace, cause)
            commit(operation) { _state.value = AccountState.Error("Google sign-in was not completed. ${failure.display}", operation.authEpoch) }
        }
    }

}
