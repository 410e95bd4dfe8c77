package com.welrivex.dashobd.uds

import com.welrivex.dashobd.vehicle.VehicleModule

/**
 * Only module and status are required; nrc starts null, detail empty, counters zero. The counters
 * are the physical writes, continuation reads and busy retries the clear spent.
 */
data class UdsClearResult(
    val module: VehicleModule,
    val status: UdsClearStatus,
    val nrc: Int? = null,
    val detail: String = "",
    val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY,
    val physicalWriteCount: Int = 0,
    val continuationReadCount: Int = 0,
    val busyRetryCount: Int = 0
)
