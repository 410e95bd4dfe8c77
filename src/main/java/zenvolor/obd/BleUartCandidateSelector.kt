package zenvolor.obd

import zenvolor.bt.BleGattHint
import java.util.UUID

object BleUartCandidateSelector {
    /**
     * Walks the discovered GATT services, skips standard SIG services (0x1800-0x18FF on the
     * Bluetooth base UUID), and picks each remaining service's first notifying characteristic
     * as rx plus its first writable characteristic as tx. Returns candidates in service order.
     */
    fun candidates(services: List<GattServiceDescription>): List<BleGattHint> =
        services.filterNot { isStandardSigService(it.uuid) }.mapNotNull { service ->
            val rx = service.characteristics.firstOrNull { it.canNotify } ?: return@mapNotNull null
            // Services lacking either a notifying or a writable characteristic are dropped. rx and
            // tx may be the same characteristic.
            val tx = service.characteristics.firstOrNull { it.canWrite } ?: return@mapNotNull null
            BleGattHint(service.uuid, rx.uuid, tx.uuid)
        }

    private fun isStandardSigService(uuid: UUID): Boolean {
        // The top 32 bits hold the short id. For example, 0000180a-0000-1000-8000-00805f9b34fb
        // gives 0x180A and is skipped.
        val shortId = uuid.mostSignificantBits.ushr(32) and 0xFFFF_FFFFL
        val isBluetoothBase = uuid.toString().endsWith("-0000-1000-8000-00805f9b34fb")
        return isBluetoothBase && shortId in 0x1800L..0x18FFL
    }
}
