/*
 * Two final request shapes for a protocol layer: raw OBD bytes tagged with an encoding, or an
 * EDIABAS job with arguments.
 */
package com.welrivex.dashobd.layers

/**
 * Final protocol-layer request.
 */
sealed interface FinalPhysicalRequest {
    data class ObdBytes(
        val bytes: ByteArray,
        val encoding: ObdRequestEncoding = ObdRequestEncoding.TRANSPORT_COMMAND
    ) : FinalPhysicalRequest
    data class EdiabasJob(
        val sgbd: String,
        val job: String,
        val arguments: List<String> = emptyList()
    ) : FinalPhysicalRequest
}
