package zenvolor.bt

/** Override of the Bluetooth link to use. */
enum class BluetoothLinkOverride {
    /**
     * AUTO applies no override, and each FORCE value restricts the choice to one link.
     */
    AUTO,
    FORCE_CLASSIC,
    FORCE_LE
}
