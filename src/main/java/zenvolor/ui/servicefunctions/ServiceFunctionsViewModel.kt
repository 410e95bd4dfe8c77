package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * Missing fields become "?", so the gate always has eight slots: with no identity or profile it
 * reads "?|?|?|?|?|?|?|?". The adapter key uses the identifier, then the name, then
 * "unidentified".
 */
fun serviceFunctionExecutionContext(
    identity: VehicleIdentityState?,
    vehicleProfile: VehicleProfile?,
    adapterProfile: AdapterCapabilityProfile,
    liveState: VehicleLiveState,
    connectionGeneration: Long,
): ServiceFunctionExecutionContext = ServiceFunctionExecutionContext(
    vehicleProfile = vehicleProfile,
    adapterProfile = adapterProfile,
    liveState = liveState,
    authority = ServiceFunctionExecutionAuthority(
        gate = listOf(
            vehicleProfile?.profileId,
            identity?.yearField?.value?.toString(),
            identity?.makeField?.value,
            identity?.modelField?.value,
            identity?.trimField?.value,
            identity?.platformField?.value,
            identity?.provenance?.name,
            identity?.applicability?.name,
        ).joinToString("|") { it ?: "?" },
        adapterGeneration =
            "elm:${adapterProfile.transportType.name}:" +
                (
                    adapterProfile.adapterIdentifier
                        ?: adapterProfile.adapterName
                        ?: "unidentified"
                    ),
        connectionGeneration = connectionGeneration,
    ),
)
