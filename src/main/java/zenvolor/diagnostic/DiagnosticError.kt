package zenvolor.diagnostic

import zenvolor.domain.DiagnosticErrorCode

/**
 * Diagnostic lane errors
 */
data class DiagnosticError(
    val code: DiagnosticErrorCode,
    val message: String,
    val isRetryable: Boolean = false
)
