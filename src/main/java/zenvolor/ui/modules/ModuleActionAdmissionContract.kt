/*
 * Runs one module action at a time through a borrower. Each admitted run gets a fresh operation
 * id, and its outcome is mapped to a terminal value that is both returned and passed to
 * onTerminal.
 */
package zenvolor.ui.modules

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

class ModuleActionAdmissionContract<B, C>(
    private val operationIdFactory: () -> String,
    private val borrower: ModuleActionBorrower<B>,
    private val contextFactory: ModuleActionContextFactory<B, C>
) {
    // Only one action may run at a time; a second call while one is active is rejected.
    private var active = false

    suspend fun execute(
        onTerminal: (ModuleActionTerminal) -> Unit = {},
        action: suspend (C) -> Unit
    ): ModuleActionTerminal {
        // The rejection happens before the id factory is called, so rejected calls consume no
        // operation id.
        if (active) return ModuleActionTerminal.RejectedAlreadyActive.also(onTerminal)
        val operationId = operationIdFactory()
        active = true
        return try {
            borrower.dispatch { borrow -> action(contextFactory.create(borrow, operationId)) }
                .let { outcome ->
                    when (outcome) {
                        ModuleActionBorrowResult.COMPLETED ->
                            ModuleActionTerminal.Success(operationId)
                        ModuleActionBorrowResult.REFUSED ->
                            ModuleActionTerminal.Refused(operationId)
                    }
                }.also(onTerminal)
        } catch (error: TimeoutCancellationException) {
            ModuleActionTerminal.TimedOut(operationId, error).also(onTerminal)
        } catch (error: CancellationException) {
            onTerminal(ModuleActionTerminal.Cancelled(operationId, error))
            throw error
        } catch (error: Throwable) {
            ModuleActionTerminal.Failed(operationId, error).also(onTerminal)
        } finally {
            // The flag is reset even when the cancellation is rethrown.
            active = false
        }
    }
}
