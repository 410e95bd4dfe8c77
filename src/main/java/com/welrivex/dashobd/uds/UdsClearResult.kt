package com.welrivex.dashobd.uds

import com.welrivex.dashobd.vehicle.VehicleModule

/**
 * Only module and status are required; nrc starts null, raw empty, counters zero.
 */
data class UdsClearResult(
    val module: VehicleModule,
    val status: UdsClearStatus,
    val nrc: Int? = null,
    val raw: String = "",
    val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    val physicalWrites: Int = 0,
    val continuationReads: Int = 0,
    val automaticRetries: Int = 0
)
