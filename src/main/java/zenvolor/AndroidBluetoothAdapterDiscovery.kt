/*
 * Lists the phone's bonded Bluetooth devices as PairedBluetoothAdapter entries, or an empty list
 * when permissions are missing or no manager or adapter is reachable. A null or blank name and a
 * null address get placeholder text.
 */
package zenvolor

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context

class AndroidBluetoothAdapterDiscovery(private val context: Context) {
    @SuppressLint("MissingPermission")
    fun pairedAdapters(): List<PairedBluetoothAdapter> {
        if (!hasRequiredBluetoothPermissions(context)) return emptyList()

        val manager = context.getSystemService(BluetoothManager::class.java) ?: return emptyList()
        val adapter = manager.adapter ?: return emptyList()
        val bondedDevices = adapter.bondedDevices ?: emptySet()
        return bondedDevices
            .map { device ->
                PairedBluetoothAdapter(
                    name = device.name?.takeIf { it.isNotBlank() } ?: "Unknown adapter",
                    address = device.address ?: "Unknown address"
                )
            }
            .sortedWith(compareBy<PairedBluetoothAdapter> { it.name.lowercase() }.thenBy { it.address })
    }
}
