/*
 * The possible outcomes of an exit request: close now, ask to confirm cancelling, or refuse with a
 * message.
 */
package zenvolor.ui.servicefunctions

sealed interface ServiceFunctionsExitDecision {
    data object Close : ServiceFunctionsExitDecision
    data object ConfirmCancel : ServiceFunctionsExitDecision
    data class Blocked(val message: String) : ServiceFunctionsExitDecision
}
