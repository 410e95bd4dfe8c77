/*
 * Gives live diagnostic access as either a DiagnosticSession or a DiagnosticLink. Because the
 * interface is sealed, a when over it can cover both cases without an else.
 */
package zenvolor.bt

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.link.DiagnosticLink

sealed interface LiveDiagnosticAccess {
    data class ElmSession(val session: DiagnosticSession) : LiveDiagnosticAccess
    data class NativeLink(val link: DiagnosticLink) : LiveDiagnosticAccess
}
