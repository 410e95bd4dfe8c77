/*
 * Holds one provider's arbitration result: the work items it owns, the provider that superseded it
 * if any, and each superseded item with its winner.
 */
package com.welrivex.dashobd.layers

data class OwnershipArbitrationOutcome(
    val ownedWorkItems: List<OwnershipWorkItem>,
    val supersededBy: DiagnosticProviderId?,
    val supersededWorkItems: List<SupersededOwnershipWorkItem> = emptyList(),
) {
    /**
     * Keeps only items for the given capability; the linked set drops repeated addresses and keeps
     * first-seen order.
     */
    fun ownedAddresses(capability: DiagnosticProviderCapability): Set<CanAddressPair> =
        ownedWorkItems
            .filter { it.capability == capability }
            .map { it.address }
            .toCollection(linkedSetOf())

    @Deprecated(
        message = "Use ownedWorkItems or ownedAddresses(capability) to retain operation ownership.",
    )
    /**
     * Merges addresses across all capabilities, so it cannot tell which operation owns an address.
     */
    val ownedAddresses: Set<CanAddressPair>
        get() = ownedWorkItems.map { it.address }.toCollection(linkedSetOf())

    @Deprecated(
        message = "Use supersededWorkItems to retain operation ownership.",
    )
    /**
     * When two superseded items share an address, associate keeps the last winner.
     */
    val supersededByAddress: Map<CanAddressPair, DiagnosticProviderId>
        get() = supersededWorkItems.associate { it.workItem.address to it.winningProviderId }
}
