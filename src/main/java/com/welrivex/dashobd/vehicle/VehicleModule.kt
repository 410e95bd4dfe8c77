/*
 * Serializable record of one vehicle module's request and response addresses, its protocol, and
 * which DTC or service operations it supports.
 */
package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

@Serializable
data class VehicleModule(
    val id: String,
    val displayName: String,
    val requestAddress: String,
    val responseAddress: String,
    val protocol: String = "ISO_TP_CAN_11BIT",
    val supportsReadDtc: Boolean = true,
    val supportsClearDtc: Boolean = false,
    val supportsServiceFunctions: Boolean = false
)
