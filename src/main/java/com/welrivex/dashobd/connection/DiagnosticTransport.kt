/*
 * Byte-level diagnostic link exposing identity, connection status and type, with suspend connect,
 * disconnect, write and timed read.
 */
package com.welrivex.dashobd.connection

interface DiagnosticTransport {
    val stableId: String
    val displayName: String
    val isConnected: Boolean
    val transportType: TransportType

    suspend fun connect(): ConnectionResult
    suspend fun disconnect()
    suspend fun write(bytes: ByteArray)
    suspend fun read(timeoutMs: Long): ByteArray
}
