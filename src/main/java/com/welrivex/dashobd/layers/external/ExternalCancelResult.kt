package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Result returned by an external engine cancel request.
 */
@Serializable
public data class ExternalCancelResult(
    public val cancelled: Boolean,
)
