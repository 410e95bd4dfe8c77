/*
 * Maps an execution state to an exit decision. Idle closes, a cancellable Running state asks for
 * confirmation, and a non-cancellable Running state or Finishing blocks exit with a wait message.
 */
@file:JvmName("ServiceFunctionsExitControllerKt")

package zenvolor.ui.servicefunctions

import zenvolor.diagnostic.OperationExecutionState

const val FINISHING_MESSAGE = "Finishing verification and saving the record \u2014 please wait."
const val NON_CANCELLABLE_MESSAGE = "A diagnostic command has been sent. ZenvoLor is verifying the result \u2014 please wait."

fun resolveServiceFunctionsExit(state: OperationExecutionState): ServiceFunctionsExitDecision = when (state) {
    is OperationExecutionState.Idle -> ServiceFunctionsExitDecision.Close
    is OperationExecutionState.Running -> if (state.cancellationAllowed) {
        ServiceFunctionsExitDecision.ConfirmCancel
    } else {
        ServiceFunctionsExitDecision.Blocked(NON_CANCELLABLE_MESSAGE)
    }
    is OperationExecutionState.Finishing -> ServiceFunctionsExitDecision.Blocked(FINISHING_MESSAGE)
}
