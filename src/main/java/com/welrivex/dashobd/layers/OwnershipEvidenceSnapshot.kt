/*
 * Captures, for one generation, the vehicle identity (possibly null), available data source IDs,
 * transport capabilities and per-provider runtime states.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.vehicle.VehicleIdentityState

data class OwnershipEvidenceSnapshot(
    val generation: Long,
    val vehicleIdentity: VehicleIdentityState?,
    val availableDiagnosticDataSourceIds: Set<String>,
    val transportCapabilities: Set<DiagnosticTransportCapability>,
    val providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState>,
)
