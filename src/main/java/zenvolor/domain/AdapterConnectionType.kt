/*
 * Enumerates the transport kinds an adapter link may use, plus UNKNOWN.
 */
package zenvolor.domain

enum class AdapterConnectionType { BLUETOOTH_CLASSIC, BLE, WIFI, USB, UNKNOWN }
