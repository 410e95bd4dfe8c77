/*
 * Identifies one unit of work by capability, address pair, operation and request identity.
 */
package com.welrivex.dashobd.layers

data class OwnershipWorkItem(
    val capability: DiagnosticProviderCapability,
    val address: CanAddressPair,
    val operationId: DiagnosticProviderOperationId,
    val requestIdentity: DiagnosticRequestIdentity,
)
