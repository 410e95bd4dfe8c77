/*
 * Runs module actions against the shared connection repository and reduces the repository's borrow
 * outcome to a module action result.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.BorrowResult
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.ui.modules.ModuleActionBorrowResult
import zenvolor.ui.modules.ModuleActionBorrower

internal object ModuleActionHost : ModuleActionBorrower<ActiveDiagnosticBorrow> {

    /**
     * The action goes to the repository's withPollingPaused, and any payload carried by a Success
     * result is discarded.
     */
    override suspend fun dispatch(
        action: suspend (ActiveDiagnosticBorrow) -> Unit
    ): ModuleActionBorrowResult = when (
        ConnectionRepositoryHolder.repository.withPollingPaused(action)
    ) {
        is BorrowResult.Success -> ModuleActionBorrowResult.COMPLETED
        // The when has no else branch, so any new BorrowResult case will fail to compile here
        // until it is mapped.
        BorrowResult.Unavailable -> ModuleActionBorrowResult.REFUSED
    }
}
