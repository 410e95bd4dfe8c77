package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/** The result of an external execute operation, carrying opaque metadata. */
@Serializable
data class ExternalExecuteOperationResult(
    val resultMetadata: ExternalOpaqueMetadata,
)
