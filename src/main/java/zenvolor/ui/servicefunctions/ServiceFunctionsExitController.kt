/*
 * Decides what happens when the user tries to leave the service functions screen. It reads the
 * current execution state through a callback and either closes, shows a cancel confirmation, or
 * reports a blocked message. Once a cancel is confirmed, a pending flag is set. The owner must
 * then forward later state changes to onStateChanged so the close fires when the state reaches
 * Idle.
 */
package zenvolor.ui.servicefunctions

import zenvolor.diagnostic.OperationExecutionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ServiceFunctionsExitController(
    private val currentState: () -> OperationExecutionState,
    private val onClose: () -> Unit,
    private val onRequestCancel: () -> Unit,
    private val onBlockedMessage: (String) -> Unit
) {
    private val _confirmationVisible = MutableStateFlow(false)
    val confirmationVisible: StateFlow<Boolean> = _confirmationVisible.asStateFlow()
    private var cancellationRequested = false

    fun requestExit() {
        // Ignores repeat exit requests while the confirmation is already showing.
        if (_confirmationVisible.value) return
        when (val decision = resolveServiceFunctionsExit(currentState())) {
            ServiceFunctionsExitDecision.Close -> onClose()
            ServiceFunctionsExitDecision.ConfirmCancel -> _confirmationVisible.value = true
            is ServiceFunctionsExitDecision.Blocked -> onBlockedMessage(decision.message)
        }
    }

    fun confirmCancellation() {
        _confirmationVisible.value = false
        // The run may have ended while the dialog was open, so this closes at once instead of
        // waiting for a later state change.
        if (currentState() is OperationExecutionState.Idle) {
            onClose()
            return
        }
        // Unless already Idle, closing is deferred until the state returns to Idle.
        cancellationRequested = true
        onRequestCancel()
    }

    fun dismissConfirmation() {
        _confirmationVisible.value = false
    }

    fun onStateChanged(state: OperationExecutionState) {
        if (cancellationRequested && state is OperationExecutionState.Idle) {
            // Clears the flag before closing, so a repeated Idle update cannot close the screen
            // twice.
            cancellationRequested = false
            onClose()
        }
    }
}
