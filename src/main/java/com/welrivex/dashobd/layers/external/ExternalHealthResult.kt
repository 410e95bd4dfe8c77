/*
 * Wraps a single engine health value in a serializable result record.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
data class ExternalHealthResult(
    val health: ExternalEngineHealth,
)
