package com.welrivex.dashobd.logging

/** A single logged command/response pair within a [DiagnosticLog]. */
data class DiagnosticLogEntry(
    val timestampMs: Long,
    val command: String,
    val response: String,
    val durationMs: Long,
    val success: Boolean,
)
