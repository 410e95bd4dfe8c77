/*
 * Outcome of running a service function: success, or blocked or failed with a reason.
 */
package zenvolor.ui.servicefunctions

sealed interface ServiceFunctionExecutionResult {
    data object Success : ServiceFunctionExecutionResult

    data class Blocked(val reason: String) : ServiceFunctionExecutionResult

    data class Failed(val reason: String) : ServiceFunctionExecutionResult
}
