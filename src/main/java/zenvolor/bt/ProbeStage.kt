/*
 * Stages that a ProbeResult is tagged with, from discovery through transport setup to polling.
 */
package zenvolor.bt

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
    POLL
}
