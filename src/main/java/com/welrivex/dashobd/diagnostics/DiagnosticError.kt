package com.welrivex.dashobd.diagnostics

/**
 * Errors that can occur during diagnostic operations.
 */
sealed class DiagnosticError {
    /**
     * Connection timed out waiting for response.
     *
     * @param commandName Name of the command that timed out
     * @param timeoutMs Actual timeout duration that was exceeded
     */
    data class Timeout(
        val commandName: String,
        val timeoutMs: Long
    ) : DiagnosticError()

    /**
     * ECU returned a negative response.
     *
     * @param service The service ID that was rejected
     * @param nrc Negative Response Code
     * @param message Human-readable error description
     */
    data class NegativeResponse(
        val service: Int,
        val nrc: Int,
        val message: String
    ) : DiagnosticError()

    /**
     * OBD adapter returned an error.
     *
     * @param message Error message from adapter
     * @param rawResponse Raw adapter response if available
     */
    data class AdapterError(
        val message: String,
        val rawResponse: String? = null
    ) : DiagnosticError()

    /**
     * Protocol-level error (e.g., no data, bus error).
     *
     * @param message Protocol error description
     * @param rawResponse Raw response showing the error
     */
    data class ProtocolError(
        val message: String,
        val rawResponse: String? = null
    ) : DiagnosticError()

    /**
     * ECU did not respond at all.
     */
    data object EcuNotResponding : DiagnosticError()

    /**
     * Transport-level communication failure.
     *
     * @param message Error description
     * @param cause Original exception if available
     */
    data class TransportError(
        val message: String,
        val cause: Throwable? = null
    ) : DiagnosticError()

    /**
     * Vehicle ignition is off.
     */
    data object IgnitionOff : DiagnosticError()

    /**
     * Operation not supported by this adapter or vehicle.
     *
     * @param reason Why the operation is not supported
     */
    data class UnsupportedOperation(
        val reason: String
    ) : DiagnosticError()
}
