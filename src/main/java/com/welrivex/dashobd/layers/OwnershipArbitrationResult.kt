/*
 * Maps each provider to its arbitration outcome, alongside the list of decisions.
 */
package com.welrivex.dashobd.layers

data class OwnershipArbitrationResult(
    val outcomes: Map<DiagnosticProviderId, OwnershipArbitrationOutcome>,
    val decisions: List<OwnershipDecision>,
)
