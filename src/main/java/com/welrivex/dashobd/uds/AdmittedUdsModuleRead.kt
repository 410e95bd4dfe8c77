package com.welrivex.dashobd.uds

import com.welrivex.dashobd.vehicle.VehicleModule

/** Pair a module with the request context it may later read. */
data class AdmittedUdsModuleRead(
    val module: VehicleModule,
    val dtcRequest: AdmittedUdsRequestContext
)
