package com.welrivex.dashobd.layers

/**
 * Ownership metadata for a provider attempt issued during a generation.
 */
public data class WorkClaim(
    val generation: Long,
    val providerId: DiagnosticProviderId,
    val targetAddress: CanAddressPair,
    val operationId: DiagnosticProviderOperationId,
    val requestIdentity: DiagnosticRequestIdentity,
    val specificity: DiagnosticOwnershipSpecificity,
) {
    init {
        // Zero is a valid generation. A negative one throws IllegalArgumentException during
        // construction.
        require(generation >= 0L) { "A work claim requires a non-negative generation." }
    }
}
