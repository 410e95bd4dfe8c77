/*
 * Records that one capability at one module address went to the winning provider.
 */
package com.welrivex.dashobd.layers

data class SupersededWorkEvidence internal constructor(
    val operation: DiagnosticProviderCapability,
    val address: CanAddressPair,
    val winningProviderId: DiagnosticProviderId,
)
