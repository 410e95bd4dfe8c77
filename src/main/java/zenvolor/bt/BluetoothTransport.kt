package zenvolor.bt

/**
 * Map an Android Bluetooth device type to the bounded [BluetoothLink] enum.
 *
 * BluetoothDevice.DEVICE_TYPE_* : CLASSIC=1, LE=2, DUAL=3, UNKNOWN=0.
 * Anything unrecognised maps to [BluetoothLink.UNKNOWN].
 */
fun bluetoothLinkFor(deviceType: Int): BluetoothLink = when (deviceType) {
    1 -> BluetoothLink.CLASSIC
    2 -> BluetoothLink.LE
    // DUAL stays distinct from UNKNOWN, though AUTO ordering tries both the same way.
    3 -> BluetoothLink.DUAL
    else -> BluetoothLink.UNKNOWN
}
