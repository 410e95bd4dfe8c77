/*
 * Lists the possible outcomes of one module action as a sealed set, so a when over them can be
 * exhaustive.
 */
package zenvolor.ui.modules

import java.util.concurrent.CancellationException

sealed interface ModuleActionTerminal {
    data class Success(val operationId: String) : ModuleActionTerminal
    data class Failed(val operationId: String, val cause: Throwable) : ModuleActionTerminal
    data class Cancelled(val operationId: String, val cause: CancellationException) : ModuleActionTerminal
    data class TimedOut(val operationId: String, val cause: Throwable) : ModuleActionTerminal
    data class Refused(val operationId: String) : ModuleActionTerminal
    /**
     * Carries no operation id, unlike every other outcome.
     */
    data object RejectedAlreadyActive : ModuleActionTerminal
}
