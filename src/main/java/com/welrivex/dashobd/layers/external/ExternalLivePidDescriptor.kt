package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

/**
 * One live PID entry of an external provider's live enumerate result: the provider's
 * [operationId] plus a [unit] and [label] for display, each at most 128 characters long.
 */
@Serializable
data class ExternalLivePidDescriptor private constructor(
    val operationId: DiagnosticProviderOperationId,
    val unit: String,
    val label: String,
) {
    init {
        // length counts UTF-16 units, so 64 characters outside the BMP already total 128. Empty
        // strings pass, and longer values throw IllegalArgumentException.
        require(unit.length <= 128) { "Live PID unit exceeds maximum length." }
        require(label.length <= 128) { "Live PID label exceeds maximum length." }
    }
}
