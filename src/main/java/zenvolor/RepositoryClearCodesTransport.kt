/*
 * Implements ClearCodesTransport by forwarding each clear-and-verify request to the repository's
 * stored-diagnostic-code mutation, tied to the borrow given at construction.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ClearCodesTransport
import zenvolor.diagnostic.MutationResult
import zenvolor.obd.Mode04ClearResult

internal class RepositoryClearCodesTransport(
    private val repo: ConnectionStateRepository,
    private val borrow: ActiveDiagnosticBorrow
) : ClearCodesTransport {
    override suspend fun clearAndVerify(): MutationResult<Mode04ClearResult> {
        return repo.clearStoredDiagnosticCodesMutation(borrow)
    }
}
