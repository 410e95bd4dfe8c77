package com.welrivex.dashobd.diagnostics

/**
 * A diagnostic command to send to the OBD adapter.
 *
 * @param raw The raw command string (e.g., "0902", "221001", "03")
 * @param displayName Human-readable name for display
 * @param timeoutMs Timeout for this specific command
 */
data class DiagnosticCommand(
    val raw: String,
    val displayName: String,
    val timeoutMs: Long = 3000
)
