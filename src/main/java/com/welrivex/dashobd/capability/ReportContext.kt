/*
 * Describes the adapter, transport, protocol and vehicle for a report; every field defaults to
 * null.
 */
package com.welrivex.dashobd.capability

import kotlinx.serialization.Serializable

@Serializable
data class ReportContext(
    val adapterName: String? = null,
    val adapterIdentifier: String? = null,
    val transport: String? = null,
    val detectedProtocol: String? = null,
    val vehicleId: String? = null,
)
