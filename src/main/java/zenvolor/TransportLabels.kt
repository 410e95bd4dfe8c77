package zenvolor

import zenvolor.bt.BluetoothTransport
import zenvolor.bt.BmwCableTransport
import zenvolor.bt.UsbSerialTransport
import zenvolor.bt.WifiTcpTransport

/** Short badge shown beside an adapter for its transport; an unknown transport shows its id. */
fun transportBadgeLabel(transportId: String): String = when (transportId) {
    BluetoothTransport.id -> "BT"
    WifiTcpTransport.id -> "WIFI"
    UsbSerialTransport.id -> "USB"
    BmwCableTransport.id -> "D-CAN"
    else -> transportId.uppercase()
}

/** Readable transport name; an unknown transport shows its id. */
internal fun transportDisplayName(transportId: String): String = when (transportId) {
    BluetoothTransport.id -> "Bluetooth"
    WifiTcpTransport.id -> "Wi-Fi"
    UsbSerialTransport.id -> "USB serial"
    BmwCableTransport.id -> "BMW D-CAN cable"
    else -> transportId
}
