package zenvolor.bt

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide record of whether auto-connect has been attempted.
 */
object AutoConnectProcessState {
    private val attempted = AtomicBoolean(false)

    val hasAttempted: Boolean
        get() = attempted.get()

    /** Returns true only for the first claim since process start or the last reset. */
    fun tryClaim(): Boolean = attempted.compareAndSet(false, true)

    /** Clears the claim so an explicit retry can attempt auto-connect again. */
    fun resetForExplicitRetry() {
        // After this, the next tryClaim succeeds again.
        attempted.set(false)
    }
}
