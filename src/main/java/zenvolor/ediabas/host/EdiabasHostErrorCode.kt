/*
 * Error categories for host replies; this mirror attaches DIAGNOSTIC_DATA_UNAVAILABLE when install
 * gets Unavailable access.
 */
package zenvolor.ediabas.host

enum class EdiabasHostErrorCode {
        TRANSPORT_BRIDGE_NOT_BOUND,
        DIAGNOSTIC_DATA_UNAVAILABLE,
        INVALID_REQUEST,
        UNSUPPORTED_OPERATION,
        COMMAND_DENIED,
        SESSION_INVALIDATED,
        OUTCOME_UNKNOWN,
        IPC_TIMEOUT,
        IPC_FAILURE,
        UNKNOWN,
}
