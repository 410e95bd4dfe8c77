/*
 * Lists three serializable engine health states, from available through degraded to unavailable.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Engine health status.
 */
@Serializable
enum class ExternalEngineHealth {
    AVAILABLE,
    DEGRADED,
    UNAVAILABLE
}
