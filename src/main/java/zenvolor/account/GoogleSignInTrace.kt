package zenvolor.account

import zenvolor.report.DiagnosticEventLog
import java.util.UUID

/**
 * Tracks one sign-in attempt. [enter], [passed] and [failure] record events to the diagnostic log, each tagged
 * with the random [reference]. Capture failures never affect the sign-in result.
 */
class GoogleSignInTrace {
    /** Short Ref, from a random UUID. */
    val reference: String = UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * This starts at CHALLENGE before any enter call, so an early failure is attributed to that
     * stage.
     */
    var stage: GoogleSignInStage = GoogleSignInStage.CHALLENGE
        private set

    /** Records the start of [next] and keeps it as the active stage. */
    fun enter(next: GoogleSignInStage) {
        // This is set before recording, so the START event carries the new stage.
        stage = next
        record(result = "START", httpStatus = null)
    }

    /** Records that the active stage passed. */
    fun passed() {
        record(result = "PASSED", httpStatus = null)
    }

    /**
     * Records [error] at the active stage and builds the diagnostic. [httpStatus] is kept only when it is a
     * valid HTTP status code.
     */
    fun failure(error: GoogleSignInError, httpStatus: Int? = null): GoogleSignInDiagnostic {
        // Out-of-range values such as 0 or 700 become null, and are then neither shown nor logged.
        val status = httpStatus?.takeIf { it in 100..599 }
        val diagnostic = GoogleSignInDiagnostic(stage, error, reference, status)
        // The logged result is the error name, so the event reads like the diagnostic code, e.g.
        // G-STORE-UNAVAILABLE.
        record(result = error.name, httpStatus = status)
        return diagnostic
    }

    private fun record(result: String, httpStatus: Int?) {
        // Diagnostic capture can fail, but Sign-In correctness must not change.
        runCatching {
            val httpPart = httpStatus?.let { ";http=$it" }.orEmpty()
            DiagnosticEventLog.record(
                "account_google",
                "G-${stage.name}-$result",
                "ref=$reference$httpPart",
            )
        }
    }
}
