package zenvolor.diagnostic

/**
 * Result of sending an AT/OBD command through the transport port.
 * Domain-owned sealed type.
 */
sealed class CommandResult {
    /**
     * Success carries no response data; only Error holds a message.
     */
    object Success : CommandResult()
    data class Error(val message: String) : CommandResult()
}
