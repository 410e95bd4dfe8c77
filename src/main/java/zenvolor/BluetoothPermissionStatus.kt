/*
 * Bluetooth permission outcomes; bluetoothPermissionStatus yields only GRANTED or REQUIRED.
 */
package zenvolor

enum class BluetoothPermissionStatus {
    GRANTED,
    REQUIRED,
    DENIED
}
