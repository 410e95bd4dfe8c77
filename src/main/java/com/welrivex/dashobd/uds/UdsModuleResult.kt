/*
 * Records one module's UDS outcome; faults, raw text, note, NRC and metadata default to empty or
 * null.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.vehicle.VehicleModule

data class UdsModuleResult(
    val module: VehicleModule,
    val status: UdsModuleStatus,
    val faults: List<UdsFault> = emptyList(),
    val raw: String = "",
    val note: String = "",
    val nrc: Int? = null,
    val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
)
