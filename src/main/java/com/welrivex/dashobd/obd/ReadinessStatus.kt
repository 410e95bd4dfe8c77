/*
 * Decoded readiness result; each map holds only supported monitors, and true means the monitor is
 * complete.
 */
package com.welrivex.dashobd.obd

data class ReadinessStatus(
    val milOn: Boolean,
    val dtcCount: Int,
    val continuousMonitorsComplete: Map<String, Boolean>,
    val nonContinuousMonitorsComplete: Map<String, Boolean>,
)
