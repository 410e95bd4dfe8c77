/*
 * Classifies why a module ended in its terminal state, from validated absence through timeouts,
 * parser, access and transport failures.
 */
package zenvolor.scanner

enum class ModuleTerminalReasonCode {
    VALIDATED_INVENTORY_ABSENCE,
    SEMANTIC_NEGATIVE,
    TRANSIENT_TIMEOUT,
    TIMEOUT_RETRY_EXHAUSTED,
    PARSER_FAILURE,
    ACCESS_DENIED,
    NO_PRODUCTION_OPERATION,
    NO_TERMINAL_OPERATION,
    TRANSPORT_FAILURE,
}
