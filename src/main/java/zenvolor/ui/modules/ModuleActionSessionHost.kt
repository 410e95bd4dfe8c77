/*
 * Runs actions through an admission contract built from the given id factory, borrower and session
 * factory, and adds a suspend callback for refusals.
 */
package zenvolor.ui.modules

internal class ModuleActionSessionHost<B : Any>(
    operationIdFactory: () -> String,
    borrower: ModuleActionBorrower<B>,
    sessionFactory: ModuleActionContextFactory<B, ModuleActionSession<B>>
) {
    private val admission = ModuleActionAdmissionContract(
        operationIdFactory = operationIdFactory,
        borrower = borrower,
        contextFactory = sessionFactory
    )

    suspend fun execute(
        onTerminal: (ModuleActionTerminal) -> Unit = {},
        onRefused: suspend () -> Unit,
        action: suspend (ModuleActionSession<B>) -> Unit
    ): ModuleActionTerminal {
        val terminal = admission.execute(onTerminal = onTerminal, action = action)
        // onRefused runs only after the contract has returned, and only for Refused; the same
        // terminal is still returned to the caller.
        if (terminal is ModuleActionTerminal.Refused) onRefused()
        return terminal
    }
}
