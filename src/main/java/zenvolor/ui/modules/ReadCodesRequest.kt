package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession

/** Sends OBD-II mode 03 (read stored trouble codes). */
private suspend fun readCodesRequest(
    session: DiagnosticSession,
): String = session.adapter.transact("03", 3000L)
