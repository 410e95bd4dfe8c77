package com.welrivex.dashobd.protocol

/**
 * One step of an explicit protocol probe.
 *
 * @property protocolTried the ELM protocol number attempted (null for informational steps).
 * @property command the command sent.
 * @property rawResponse the adapter's raw reply text.
 * @property accepted whether this attempt was accepted.
 */
data class ProbeAttempt(
    val protocolTried: Int?,
    val command: String,
    val rawResponse: String,
    val accepted: Boolean,
)
