package zenvolor.diagnostic

/** The diagnostic phase that produced the evidence. */
enum class DiagnosticEvidencePhase {
    /**
     * Written to JSON by name, so renaming a constant changes the output.
     */
    SOCKET,
    INIT,
    SUPPORT_DISCOVERY,
    POLL,
    VIN,
    MODULE_SCAN,
    SERVICE_FUNCTION,
    CLEAR_CODES,
    FLOW_CONTROL,
    DISCOVERY,
    PROTOCOL,
    HANDSHAKE,
    DISCONNECT
}
