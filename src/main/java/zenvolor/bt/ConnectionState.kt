package zenvolor.bt

/**
 * Sealed class representing the lifecycle of a connection.
 */
sealed class ConnectionState {
    /** No active connection. */
    object Disconnected : ConnectionState()

    /** Connection attempt in progress; [step] describes the current step. */
    data class Connecting(val step: String) : ConnectionState()

    /** Connection established. */
    object Connected : ConnectionState()

    /** Actively polling. */
    object Polling : ConnectionState()

    /** Connection failed, with an optional probe result. */
    data class Error(
        val message: String,
        val probeResult: ProbeResult? = null
    ) : ConnectionState()

    /** Reconnection in progress; [step] describes the current step. */
    data class Reconnecting(val step: String) : ConnectionState()

    /** The vehicle was lost; [step] describes the current step. */
    data class VehicleLost(val step: String) : ConnectionState()
}
