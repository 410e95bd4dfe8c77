/*
 * Holds one scan's telemetry: vehicle identity, profile, tier, per-module results and duration,
 * serializable with kotlinx.serialization.
 */
package com.welrivex.dashobd.telemetry

import kotlinx.serialization.Serializable

/**
 * Vehicle fields may be null, but profileId, tier, moduleResults and scanDurationMs must always be
 * set.
 */
@Serializable
data class ScanTelemetryEvent(
    val vin: String?,
    val make: String?,
    val model: String?,
    val year: Int?,
    val profileId: String,
    val tier: Int,
    val moduleResults: List<ModuleTelemetry>,
    val scanDurationMs: Long,
)
