/*
 * Bundles the inputs a service-function run needs: an optional vehicle profile, the adapter's
 * capabilities, the vehicle's live state and the execution authority.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * authority falls back to the unresolved default when callers omit it.
 */
data class ServiceFunctionExecutionContext(
    val vehicleProfile: VehicleProfile?,
    val adapterProfile: AdapterCapabilityProfile,
    val liveState: VehicleLiveState,
    val authority: ServiceFunctionExecutionAuthority = ServiceFunctionExecutionAuthority()
)
