/*
 * Describes a scan request as a total budget plus the operations wanted, which default to module
 * discovery alone.
 */
package com.welrivex.dashobd.layers

data class DiagnosticScanRequest(
    val totalBudgetMs: Long,
    val requestedOperations: Set<DiagnosticProviderCapability> = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY)
) {
    /**
     * Construction throws IllegalArgumentException for a budget of zero or less, or for an empty
     * operation set.
     */
    init {
        require(totalBudgetMs > 0) { "Total scan budget must be positive." }
        require(requestedOperations.isNotEmpty()) { "A scan must request at least one operation." }
    }
}
