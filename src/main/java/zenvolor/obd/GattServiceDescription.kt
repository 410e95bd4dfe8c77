package zenvolor.obd

import java.util.UUID

/** A discovered BLE service and the characteristics it exposes. */
data class GattServiceDescription(
    val uuid: UUID,
    val characteristics: List<GattCharacteristicDescription>,
)
