package com.welrivex.dashobd.uds

/**
 * Non-payload ELM responses to a diagnostic request.
 */
enum class ElmDiagnosticOutcome {
    COMMAND_REJECTED,
    NO_DATA,
    ERROR,
    STOPPED,
    UNABLE_TO_CONNECT,
}
