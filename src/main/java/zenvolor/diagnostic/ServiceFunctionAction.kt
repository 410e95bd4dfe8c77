/*
 * Carries one requested service function plus optional extras, together with the identity,
 * provider, connection generation, vehicle, adapter and live-state context they run under.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.vehicle.VehicleProfile

data class ServiceFunctionAction(
    val function: ServiceFunction,
    val additionalFunctions: List<ServiceFunction> = emptyList(),
    val resolvedIdentity: String,
    val providerId: String,
    val connectionGeneration: Long,
    val vehicleProfile: VehicleProfile?,
    val adapterProfile: AdapterCapabilityProfile,
    val liveState: VehicleLiveState
) {
    /**
     * The primary function always comes first, and each read builds a new list.
     */
    val functions: List<ServiceFunction> get() = listOf(function) + additionalFunctions
}
