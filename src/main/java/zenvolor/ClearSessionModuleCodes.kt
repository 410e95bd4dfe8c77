/*
 * Suspends while the view model clears the given module's codes over a session holding an active
 * diagnostic borrow.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.ui.modules.ModuleActionSession
import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel

internal suspend fun clearSessionModuleCodes(
    model: ModulesViewModel,
    state: ModuleUiState,
    session: ModuleActionSession<ActiveDiagnosticBorrow>,
) {
    model.clearModuleCodesAwaiting(session, state)
}
