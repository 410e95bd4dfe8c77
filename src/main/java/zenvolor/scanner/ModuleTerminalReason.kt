package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId

/**
 * code is always present; operationId and rawCode may be null.
 */
data class ModuleTerminalReason(
    val code: ModuleTerminalReasonCode,
    val operationId: DiagnosticProviderOperationId?,
    val rawCode: String?,
)
