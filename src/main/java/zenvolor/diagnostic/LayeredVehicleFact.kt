package zenvolor.diagnostic

import com.welrivex.dashobd.vehicle.VehicleFieldSource
import com.welrivex.dashobd.vehicle.VehicleFieldStatus

/**
 * 车辆层事实。
 */
@kotlinx.serialization.Serializable
data class LayeredVehicleFact(
    val value: String,
    val status: VehicleFieldStatus,
    val source: VehicleFieldSource,
)
