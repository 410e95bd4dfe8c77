/*
 * Names the diagnostic operations a provider can declare, serializable with kotlinx.serialization.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticProviderCapability {
    MODULE_DISCOVERY,
    DTC_READ,
    DTC_CLEAR,
    LIVE_DATA,
    SERVICE_FUNCTIONS,
}
