package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

// Represents the resolution of a target vehicle
@Serializable
data class ExternalVehicleResolution(val vehicleId: ExternalIdentifier)
