/*
 * Records why an operation was not dispatched to a provider, together with the physical generation
 * value it applied to.
 */
package com.welrivex.dashobd.layers

data class NonDispatchDecisionEvidence(
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
    val reason: NonDispatchReason,
)
