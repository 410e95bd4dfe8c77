/*
 * Sends a command string through the session's adapter and suspends until the adapter's reply
 * string comes back.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession

private suspend fun modulesViewModelRunReadTransact(session: DiagnosticSession, bytes: String): String =
    session.adapter.transact(bytes)
