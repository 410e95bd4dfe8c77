/*
 * Outcome of confirming a service function run: ready, or blocked with a reason.
 */
package zenvolor.diagnostic

sealed interface ServiceFunctionConfirmation {
    data object Ready : ServiceFunctionConfirmation
    data class Blocked(val reason: ServiceFunctionExecutionBlock) : ServiceFunctionConfirmation
}
