/*
 * Serializable description of one external service operation, pairing its operation id with a
 * mutation claim and a display name capped at 128 characters.
 */
package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

@Serializable
data class ExternalServiceDescriptor(
    val operationId: DiagnosticProviderOperationId,
    val mutationClaim: ExternalMutationClaim,
    val displayName: String,
) {
    init {
        require(displayName.length <= 128) { "Service descriptor display name exceeds maximum length." }
    }
}
