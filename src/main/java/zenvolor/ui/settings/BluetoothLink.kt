/*
 * Enumerates four Bluetooth link kinds, with UNKNOWN as a separate case.
 */
package zenvolor.ui.settings

enum class BluetoothLink {
    CLASSIC,
    LE,
    DUAL,
    UNKNOWN,
}
