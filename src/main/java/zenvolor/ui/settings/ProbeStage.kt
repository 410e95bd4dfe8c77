/*
 * Identifies which step of a connection probe a ProbeResult reports on.
 */
package zenvolor.ui.settings

/**
 * Probe stages.
 */
enum class ProbeStage {
    DISCOVERY,
    SOCKET,
    GATT,
    USB_PERMISSION,
    USB_DRIVER,
    USB_BAUD,
    INIT,
    PROTOCOL,
    ECU_HANDSHAKE,
    DCAN_INIT,
    KLINE_INIT,
    CABLE_ECHO,
    POLL,
}
