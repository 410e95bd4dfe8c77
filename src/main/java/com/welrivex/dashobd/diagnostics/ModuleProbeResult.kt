/*
 * One module's probe cause and reason, with dtcs and raw response empty by default.
 */
package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.vehicle.VehicleModule

data class ModuleProbeResult(
    val module: VehicleModule,
    val cause: ProbeCause,
    val reason: String,
    val dtcs: List<String> = emptyList(),
    val rawResponse: String = ""
)
