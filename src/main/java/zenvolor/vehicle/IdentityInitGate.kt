package zenvolor.vehicle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Signals when vehicle identity has been fully initialized.
 *
 * Callers can suspend in [awaitReady] until identity resolution has either
 * completed or failed.
 *
 * App-scoped singleton.
 */
object IdentityInitGate {

    sealed interface State {
        object Pending : State
        object Ready : State
        data class Failed(val cause: Throwable?) : State
    }

    private val _state = MutableStateFlow<State>(State.Pending)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Marks identity as ready. Idempotent — ignores calls if already Ready or Failed.
     */
    fun markReady() {
        // The lock makes the Pending check and the write one step, so when markReady and
        // markFailed race, only the first call sets the final state.
        synchronized(stateLock) {
            if (_state.value is State.Pending) {
                _state.value = State.Ready
            }
        }
    }

    /**
     * Marks identity as failed. Idempotent — ignores calls if already Ready or Failed.
     */
    fun markFailed(cause: Throwable?) {
        synchronized(stateLock) {
            if (_state.value is State.Pending) {
                _state.value = State.Failed(cause)
            }
        }
    }

    /**
     * Suspends until the state is no longer Pending. Throws if Failed.
     */
    suspend fun awaitReady() {
        // StateFlow replays its current value, so a call made after resolution returns at once
        // instead of waiting for a new emission.
        when (val resolved = _state.first { it !is State.Pending }) {
            State.Ready -> Unit
            is State.Failed -> throw IllegalStateException("Vehicle identity initialization failed", resolved.cause)
            // Needed only so the when is exhaustive; the filter above never lets Pending through.
            State.Pending -> error("unreachable")
        }
    }

    /**
     * Resets to Pending. Call only in test setUp.
     */
    fun resetForTest() {
        synchronized(stateLock) {
            _state.value = State.Pending
        }
    }

    private val stateLock = Any()
}
