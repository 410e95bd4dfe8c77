/*
 * Lists the capabilities an adapter candidate can carry in its capability set.
 */
package zenvolor.ui.settings

enum class AdapterCapability {
    ELM327_COMMANDS,
    STN_COMMANDS,
    WIFI_TCP,
    BLUETOOTH_SPP,
    BLUETOOTH_LE,
    USB_SERIAL,
    PROPRIETARY_ONLY,
}
