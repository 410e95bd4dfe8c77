package zenvolor.bt

import java.util.UUID

/**
 * Service/characteristic UUID hints for a BLE GATT connection.
 */
data class BleGattHint(
    val serviceUuid: UUID,
    val notifyCharacteristicUuid: UUID,
    val writeCharacteristicUuid: UUID
)
