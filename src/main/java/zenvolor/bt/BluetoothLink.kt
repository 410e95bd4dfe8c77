package zenvolor.bt

/**
 * Which Bluetooth transport an adapter candidate is reachable over.
 */
enum class BluetoothLink {
    /** Bluetooth Classic only — an RFCOMM / SPP serial transport. */
    CLASSIC,

    /** Bluetooth Low Energy only — a GATT serial transport. */
    LE,

    /** The same adapter was discovered over both Classic and LE radios. */
    DUAL,

    /** Transport not yet determined. */
    UNKNOWN
}
