/*
 * Runs a Mode 04 clear-and-verify on a borrowed transport and epoch, and supplies a check that
 * asks the repository, under its state lock, whether this borrow is still current.
 */
package zenvolor.bt

import zenvolor.obd.Mode04Clearer
import zenvolor.obd.Mode04ExecutionResult
import zenvolor.obd.SaeSessionState

internal class ClearStoredCodesExecution(
    private val borrow: ActiveDiagnosticBorrow,
    private val borrowedState: SaeSessionState,
    private val repository: ConnectionStateRepository
) {
    /**
     * The currency check is passed as a function, so it runs whenever the clearer calls it, not
     * once at this point.
     */
    fun execute(): Mode04ExecutionResult = Mode04Clearer.clearAndVerifyExecution(
        borrow.transport,
        borrowedState,
        borrow.epoch,
        { synchronized(repository.stateLock) { repository.isCurrentClearBorrowLocked(borrow, borrowedState) } }
    )
}
