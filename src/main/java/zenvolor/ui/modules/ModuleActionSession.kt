/*
 * Carries the borrowed value and operation id, an optional ELM session or native link, and
 * ownership-evidence callbacks.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.link.DiagnosticLink

internal data class ModuleActionSession<B>(
    val borrow: B,
    val operationId: String,
    val elmSession: DiagnosticSession? = null,
    val nativeLink: DiagnosticLink? = null,
    val transportGeneration: Long = elmSession?.connectionSessionId ?: 0L,
    val onOwnershipEvidenceRejected: () -> Unit = {},
    val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit = {}
)
