/*
 * Runs one service function through the step runner, turning its events into log lines and the
 * pending-user-action prompt, and passes outcomes back through the shared Ref holders. An
 * acknowledgement suspends on a fresh CompletableDeferred, stored in _acknowledgeDeferred, until
 * other code completes it.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionStepRunner
import zenvolor.bt.ObdTransportDiagnosticBridge
import zenvolor.diagnostic.DiagnosticDispatchContinuation
import zenvolor.diagnostic.ServiceFunctionExecutionBlock
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

internal suspend fun ServiceFunctionsViewModel.executeFunctionsStep(
  runner: ServiceFunctionStepRunner,
  function: ServiceFunction,
  dispatchDenial: Ref.ObjectRef<ServiceFunctionExecutionBlock?>,
  failureReason: Ref.ObjectRef<String?>,
  unitDispatched: Ref.BooleanRef,
  request: ServiceFunctionsViewModel.ExecutionRequest,
  session: DiagnosticSession?,
  continuation: DiagnosticDispatchContinuation,
) {
    runner.run(
        function = function,
        onEvent = { event ->
            when (event) {
                is ServiceFunctionStepRunner.Event.Log -> appendLog(event.message)
                is ServiceFunctionStepRunner.Event.WaitingForUser -> {
                    _pendingUserAction.value = event.message
                }
                is ServiceFunctionStepRunner.Event.Done -> {
                    _pendingUserAction.value = null
                    appendLog("Done.")
                }
                is ServiceFunctionStepRunner.Event.Failed -> {
                    _pendingUserAction.value = null
                    // A stored policy denial takes precedence over the runner's reason, so with
                    // both present the log shows userMessage(denial).
                    failureReason.element =
                        dispatchDenial.element?.let { userMessage(it) } ?: event.reason
                    appendLog("FAILED: ${failureReason.element}")
                }
            }
        },
        acknowledge = {
            val deferred = CompletableDeferred<Unit>()
            _acknowledgeDeferred = deferred
            deferred.await()
            _pendingUserAction.value = null
        },
        beforeDispatch = {
            if (!unitDispatched.element) {
                dispatchDenial.element =
                    commercialPolicy.denial(
                        functions = listOf(function),
                        admission = request.admission,
                    )
                // The continuation check runs only when nothing was denied and the transport is
                // not an ObdTransportDiagnosticBridge, which includes a null session.
                if (dispatchDenial.element == null && session?.adapter?.transport !is ObdTransportDiagnosticBridge) {
                    continuation.checkBeforeAttempt()
                }
                // Returns the denial's user message, or null when allowed; once unitDispatched is
                // true, nothing is checked and null is returned.
                dispatchDenial.element?.let { userMessage(it) }
            } else null
        },
    )
}
