package zenvolor

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.link.DiagnosticLink

import zenvolor.ui.modules.ModulesViewModel

// Prefers the direct link when one is available, otherwise clears through the session.
suspend fun clearAllAwaitingModuleCodes(
    model: ModulesViewModel,
    session: DiagnosticSession,
    link: DiagnosticLink?,
) {
    // A non-null link always wins; the session is used only when no link is given.
    if (link != null) {
        model.clearAllModuleCodesAwaiting(link)
    } else {
        model.clearAllModuleCodesAwaiting(session)
    }
}
