/*
 * Returns true only when the session's execution of one fixed diagnostic command yields a Success
 * response.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.diagnostics.DiagnosticCommand
import com.welrivex.dashobd.diagnostics.DiagnosticResponse
import com.welrivex.dashobd.diagnostics.DiagnosticSession

internal suspend fun verifyServiceFunctions(session: DiagnosticSession): Boolean {
    val verifyCmd = DiagnosticCommand("010C", "Service function verification")
    return session.execute(verifyCmd) is DiagnosticResponse.Success
}
