package zenvolor.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of AccountService: it holds the Google failure reporting,
// the logout sequence and the authentication flow. Members used here but declared elsewhere:
//   _state, _googleDiagnostic, generation, epoch, localSession
//   private suspend fun <T> commit(operation: Operation, action: suspend () -> T): T
//   private suspend fun clear(operation: Operation)
//   private suspend fun refreshFromSession(s: String, operation: Operation, trace: GoogleSignInTrace? = null)
//   class Operation
internal class AccountService(
    private val api: ZenvoLorApi,
    private val sessionStore: SessionStore,
    private val googleCredentialService: GoogleCredentialService?,
) {
    private suspend fun googleFailure(
        operation: Operation,
        trace: GoogleSignInTrace,
        error: GoogleSignInError,
        httpStatus: Int? = null,
    ): GoogleSignInDiagnostic {
        val diagnostic = trace.failure(error, httpStatus)
        commit(operation) { _googleDiagnostic.value = diagnostic }
        return diagnostic
    }

    /**
     * Clears the local session before any network cleanup begins, so a failed remote revocation
     * cannot preserve paid access in the UI.
     */
    suspend fun logout() {
        val previousSession = localSession.withLock {
            _googleDiagnostic.value = null
            generation.incrementAndGet()
            val authEpoch = epoch.incrementAndGet()
            _state.value = AccountState.SignedOut(authEpoch)
            // Read the stored token before clearing it, so the remote logout can still use it
            // after the local session is gone. A failed read yields null and skips the remote
            // call.
            val previous = try {
                sessionStore.read()
            } catch (_: Exception) {
                null
            }
            try {
                sessionStore.clear()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _state.value = AccountState.Error(
                    message = "The local session could not be cleared. Paid access is unavailable.",
                    authEpoch = authEpoch,
                )
            }
            previous
        }
        // Runs outside the lock, after local state is already signed out. A blank or missing token
        // skips the server call.
        previousSession?.takeIf { it.isNotBlank() }?.let { api.logout(it) }
        // Failures while clearing provider-side credential state are ignored; the local logout has already completed.
        runCatching { googleCredentialService?.clearCredentialState() }
    }

    private suspend fun authenticate(response: AuthResponse, operation: Operation) {
        val sessionToken = response.sessionToken
        val account = response.account
        // Even with a token, a verification requirement counts as not signed in.
        if (response.verificationRequired || sessionToken == null || account == null) {
            commit(operation) {
                // No usable session was returned: clear any stored one and stay outside the SignedIn state.
                sessionStore.clear()
                _state.value = AccountState.NeedsEmailVerification(
                    email = account?.email,
                    authEpoch = operation.authEpoch,
                )
            }
            return
        }
        // Persist the token before refreshing, so the refresh works from the stored session.
        commit(operation) { sessionStore.write(sessionToken) }
        refreshFromSession(sessionToken, operation)
    }
}
