/*
 * Sends one command over the borrow's transport with a timeout, returning the reply.
 */
package zenvolor.bt

private suspend fun transactWithBorrow(
    borrow: ActiveDiagnosticBorrow,
    command: String,
    timeoutMs: Long,
): String = borrow.transport.transact(command, timeoutMs)
