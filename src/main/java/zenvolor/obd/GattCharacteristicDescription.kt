package zenvolor.obd

import java.util.UUID

/** One characteristic of a BLE service, together with its write/notify capability. */
data class GattCharacteristicDescription(
    val uuid: UUID,
    val canWrite: Boolean,
    val canNotify: Boolean,
)
