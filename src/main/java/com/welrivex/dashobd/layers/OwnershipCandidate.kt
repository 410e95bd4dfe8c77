/*
 * Holds one provider's claim on diagnostic work for a generation, carrying capabilities, ownership
 * specificity, address pairs and work items.
 */
package com.welrivex.dashobd.layers

data class OwnershipCandidate(
    val generation: Long,
    val providerId: DiagnosticProviderId,
    val capabilities: Set<DiagnosticProviderCapability>,
    val ownership: DiagnosticOwnershipSpecificity,
    val canonicalTieBreak: Boolean = false,
    val addressPairs: List<CanAddressPair>,
    val workItems: List<OwnershipWorkItem> = emptyList(),
) {
    /**
     * Returns workItems itself, with no filtering.
     */
    val claimedWorkItems: List<OwnershipWorkItem>
        get() = workItems

    init {
        // Throws IllegalArgumentException only when canonicalTieBreak is true and ownership isn't
        // GENERIC_BASELINE.
        require(!canonicalTieBreak ||
            ownership == DiagnosticOwnershipSpecificity.GENERIC_BASELINE) {
            "Only a generic-baseline claimant may be the canonical baseline."
        }
    }
}
