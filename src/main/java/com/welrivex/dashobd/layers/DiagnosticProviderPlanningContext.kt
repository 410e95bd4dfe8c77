/*
 * Groups the inputs for planning a diagnostic provider: the requested capability, available data
 * source ids, transport capabilities and each provider's runtime state.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.vehicle.VehicleIdentityState

/**
 * The vehicle identity may be null, and as a data class its equality compares all five fields.
 */
data class DiagnosticProviderPlanningContext(
    val requestedCapability: DiagnosticProviderCapability,
    val vehicleIdentity: VehicleIdentityState?,
    val availableDiagnosticDataSourceIds: Set<String>,
    val transportCapabilities: Set<DiagnosticTransportCapability>,
    val providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState>
)
