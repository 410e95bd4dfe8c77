/*
 * Meets DiagnosticSessionBorrower by running the block on the one held transport.
 */
package zenvolor.ui.modules

import zenvolor.bt.BorrowResult
import zenvolor.diagnostic.DiagnosticSessionBorrower
import zenvolor.diagnostic.ModuleClearTransport

class ModuleClearTransportBorrower(
    private val transport: ModuleClearTransport,
) : DiagnosticSessionBorrower<ModuleClearTransport> {
    /**
     * The block runs at once, and any exception it throws propagates rather than becoming a
     * BorrowResult.
     */
    override suspend fun <T> withExclusiveSession(
        block: suspend (ModuleClearTransport) -> T,
    ): BorrowResult<T> = BorrowResult.Success(block(transport))
}
