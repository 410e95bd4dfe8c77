package com.welrivex.dashobd.layers

/**
 * Health and confidence observed for a provider and supplied to the planner.
 */
data class DiagnosticProviderRuntimeState(
    val health: DiagnosticProviderHealth = DiagnosticProviderHealth.AVAILABLE,
    val confidence: DiagnosticProviderConfidence = DiagnosticProviderConfidence.UNVERIFIED
)
