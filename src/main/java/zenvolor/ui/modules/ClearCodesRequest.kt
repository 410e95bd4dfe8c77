package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession

/** Sends OBD-II mode 04 (clear stored trouble codes). */
private suspend fun clearCodesRequest(
    session: DiagnosticSession,
): String = session.adapter.transact("04", 3000L)
