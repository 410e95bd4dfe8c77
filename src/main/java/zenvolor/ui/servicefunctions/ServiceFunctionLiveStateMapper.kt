package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.safety.VehicleLiveState

import zenvolor.bt.ConnectionState

/**
 * Maps Dash's in-memory connection and live PID values into the pure safety-domain model.
 * This mapping has no I/O and leaves unknown safety inputs null.
 */
internal fun serviceFunctionLiveState(
    connectionState: ConnectionState,
    liveValues: Map<String, String>,
    adapterVoltage: String?
): VehicleLiveState {
    val rpm = liveValues["010C"]?.toDoubleOrNull()
    val speed = liveValues["010D"]?.toDoubleOrNull()
    // Any entry counts as fresh data, even one that does not parse.
    val hasFreshLiveData = liveValues.isNotEmpty()
    // This stays null unless the vehicle is lost or polling has data.
    val engineRunning = when {
        connectionState is ConnectionState.VehicleLost -> false
        connectionState is ConnectionState.Polling && hasFreshLiveData -> true
        else -> null
    }
    // For example, " 12.4 V " becomes 12.4; unparseable text gives null.
    val adapterVoltageVolts = adapterVoltage
        ?.trim()
        ?.removeSuffix("V")
        ?.removeSuffix("v")
        ?.trim()
        ?.toDoubleOrNull()

    // A missing RPM gives null and zero RPM gives false.
    return VehicleLiveState(
        adapterVoltageVolts,
        rpm?.let { it > 0.0 },
        engineRunning,
        speed,
        null,
        null,
        null
    )
}
