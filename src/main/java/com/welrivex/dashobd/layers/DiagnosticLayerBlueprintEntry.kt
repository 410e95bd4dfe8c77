/*
 * Holds one layer's planning record (stage, priority, applicability, status, millisecond budgets)
 * along with optional provider, transport and supersession evidence, and checks the budget figures
 * when the record is built.
 */
package com.welrivex.dashobd.layers

/**
 * providerId defaults to a provider id built from layerId.value, and maximumBudgetMs defaults to
 * the allocation, so both can be left out.
 */
data class DiagnosticLayerBlueprintEntry(
    val layerId: DiagnosticLayerId,
    val providerId: DiagnosticProviderId = DiagnosticProviderId(layerId.value),
    val stage: DiagnosticLayerStage,
    val registryPriority: Int,
    val applicability: LayerApplicability,
    val status: LayerPlanStatus,
    val allocatedBudgetMs: Long,
    val reservedBudgetMs: Long,
    val maximumBudgetMs: Long = allocatedBudgetMs,
    val reason: LayerPlanReason? = null,
    val detail: String? = null,
    val providerHealth: DiagnosticProviderHealth? = null,
    val actualConfidence: DiagnosticProviderConfidence? = null,
    val requiredConfidence: DiagnosticProviderConfidence? = null,
    val diagnosticDataAvailable: Boolean? = null,
    val transportAvailable: Boolean? = null,
    val missingTransportCapabilities: Set<DiagnosticTransportCapability> = emptySet(),
    val executableAvailability: DiagnosticExecutableAvailability? = null,
    val supersededByProviderId: DiagnosticProviderId? = null,
    val supersededByProviderIds: Set<DiagnosticProviderId> = emptySet(),
    val supersededWork: List<SupersededWorkEvidence> = emptyList()
) {
    init {
        // Zero passes both checks; a negative value throws IllegalArgumentException.
        require(allocatedBudgetMs >= 0) { "Allocated layer budget must not be negative." }
        require(reservedBudgetMs >= 0) { "Reserved layer budget must not be negative." }
        // Reserved budget is never compared with the others; allocated 200 with maximum 150
        // throws, while leaving maximum at its default always passes.
        require(maximumBudgetMs >= allocatedBudgetMs) {
            "Maximum layer budget must cover its allocation."
        }
    }
}
