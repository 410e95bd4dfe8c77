/*
 * Bundles owner names, message and payload-byte counts, and an optional transport failure.
 */
package com.welrivex.dashobd.uds

internal data class UdsWireInspection(
    val owners: List<String>,
    val messageCount: Int,
    val payloadBytes: Int,
    val failure: UdsTransportFailure? = null,
)
