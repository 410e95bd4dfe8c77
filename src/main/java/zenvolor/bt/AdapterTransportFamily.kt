/*
 * Names four adapter connection families: Bluetooth SPP and LE, Wi-Fi TCP, and USB serial.
 */
package zenvolor.bt

enum class AdapterTransportFamily {
    BLUETOOTH_SPP,
    BLUETOOTH_LE,
    WIFI_TCP,
    USB_SERIAL
}
