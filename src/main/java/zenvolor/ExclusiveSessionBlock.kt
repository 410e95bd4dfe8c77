/*
 * Turns a block that works on a ClearCodesTransport into a function of ActiveDiagnosticBorrow.
 * Each borrow is wrapped in a new RepositoryClearCodesTransport bound to the repository, and the
 * block's return value is passed back.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ClearCodesTransport

internal class ExclusiveSessionBlock(
    private val block: suspend (ClearCodesTransport) -> Any?,
    private val repo: ConnectionStateRepository
) : suspend (ActiveDiagnosticBorrow) -> Any? {
    override suspend fun invoke(borrow: ActiveDiagnosticBorrow): Any? {
        val transport = RepositoryClearCodesTransport(repo, borrow)
        return block(transport)
    }
}
