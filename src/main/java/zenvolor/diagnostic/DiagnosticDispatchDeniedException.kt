package zenvolor.diagnostic

/** Thrown when a diagnostic dispatch is denied. */
class DiagnosticDispatchDeniedException(message: String) : IllegalStateException(message)
