/*
 * Physical link kinds: classic Bluetooth, Bluetooth Low Energy, Wi-Fi or USB.
 */
package com.welrivex.dashobd.connection

enum class TransportType {
    BLUETOOTH_CLASSIC,
    BLUETOOTH_BLE,
    WIFI,
    USB
}
