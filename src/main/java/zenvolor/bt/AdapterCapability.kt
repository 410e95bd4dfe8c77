/*
 * Flags an AdapterCandidate can hold in its capabilities set.
 */
package zenvolor.bt

enum class AdapterCapability {
    ELM327_COMMANDS,
    STN_COMMANDS,
    WIFI_TCP,
    BLUETOOTH_SPP,
    BLUETOOTH_LE,
    USB_SERIAL,
    DCAN_NATIVE,
    KLINE_NATIVE,
    PROPRIETARY_ONLY,
}
