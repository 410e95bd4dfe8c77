/*
 * Serializable verification levels, whose ordinals rise from UNVERIFIED to HARDWARE_VERIFIED.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticProviderConfidence {
    UNVERIFIED,
    OFFLINE_TESTED,
    CAPTURE_VERIFIED,
    HARDWARE_VERIFIED,
}
