/*
 * Transport status: idle, scanning, connecting with a display name, connected, disconnected, or an
 * error with message and optional detail.
 */
package com.welrivex.dashobd.connection

sealed class TransportState {
    data object Idle : TransportState()
    data object Scanning : TransportState()
    data object Disconnected : TransportState()
    data class Connecting(val displayName: String) : TransportState()
    data object Connected : TransportState()
    data class Error(
        val message: String,
        val debugDetail: String? = null
    ) : TransportState()
}
