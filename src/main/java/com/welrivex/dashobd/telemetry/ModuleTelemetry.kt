package com.welrivex.dashobd.telemetry

import kotlinx.serialization.Serializable

/**
 * Telemetry capture for a single ECU module.
 *
 * Stores the raw communication data for one module, covering both the
 * initial discovery response (phase 1) and an optional second response (phase 2).
 *
 * @property moduleId The module identifier
 * @property requestAddress The request address used for the module
 * @property responseAddress The response address used for the module
 * @property rawPhase1 The raw phase 1 response
 * @property rawPhase2 The raw phase 2 response, if any
 * @property parseOutcome A summary of the parse result
 */
@Serializable
data class ModuleTelemetry(
    val moduleId: String,
    val requestAddress: String,
    val responseAddress: String,
    val rawPhase1: String,
    val rawPhase2: String?,
    val parseOutcome: String
)
