package com.welrivex.dashobd.diagnostics

/**
 * Result of executing a diagnostic command.
 *
 * - Success: Command completed successfully with valid response
 * - Failure: Command failed with a specific error type
 */
sealed class DiagnosticResponse {
    /**
     * Successful command execution.
     *
     * @param command The command that was executed
     * @param rawResponse Raw response string from the adapter
     * @param durationMs Time taken to execute the command
     */
    data class Success(
        val command: DiagnosticCommand,
        val rawResponse: String,
        val durationMs: Long
    ) : DiagnosticResponse()

    /**
     * Failed command execution.
     *
     * @param command The command that was attempted
     * @param error Specific error information
     * @param durationMs Time taken before failure
     */
    data class Failure(
        val command: DiagnosticCommand,
        val error: DiagnosticError,
        val durationMs: Long
    ) : DiagnosticResponse()
}
