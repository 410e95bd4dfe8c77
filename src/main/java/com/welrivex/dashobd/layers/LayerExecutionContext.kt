/*
 * Holds what one layer run may use (time budget, address pairs, owned work items, responder
 * evidence) and passes completed module results to the recorder. Owned work runs under a lease
 * whose check re-reads the ownership guard and ends the action with null when it fails.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException

class LayerExecutionContext internal constructor(
    val effectiveBudgetMs: Long,
    val addressPairs: List<CanAddressPair>,
    val workItems: List<OwnershipWorkItem> = emptyList(),
    val responderEvidence: List<ResponderEvidence>,
    private val moduleRecorder: (DiagnosticModuleResult) -> Unit,
    private val ownershipEvidenceGuard: () -> Boolean = { true },
    private val physicalRequestFactory: PhysicalDispatchRequestFactory? = null
) {
    // Set only by a failed lease check, and never reset for this context.
    internal var ownershipEvidenceRejectedAtDispatch: Boolean = false
        private set
    internal val ownershipEvidenceRejectedWorkItemsAtDispatch: List<OwnershipWorkItem>
        get() = rejectedWorkItemsAtDispatch.toList()
    private val rejectedWorkItemsAtDispatch = mutableListOf<OwnershipWorkItem>()

    fun recordCompletedModule(result: DiagnosticModuleResult) {
        moduleRecorder(result)
    }

    // Without a factory, every item is rejected for having no bound physical transport, keyed by
    // its operation id.
    fun physicalRequestFor(workItem: OwnershipWorkItem): PhysicalDispatchClaimResult =
        physicalRequestFactory?.create(workItem)
            ?: PhysicalDispatchClaimResult.Rejected(
                ModuleDispatchFailure.NoBoundPhysicalTransport(workItem.operationId),
            )

    suspend fun <T> dispatchOwnedWork(
        dispatchedWorkItems: List<OwnershipWorkItem>,
        action: suspend (OwnershipEvidenceDispatchLease) -> T
    ): T? {
        // An empty list, or any item this context does not own, returns null without running the
        // action.
        if (
            dispatchedWorkItems.isEmpty() ||
            !workItems.containsAll(dispatchedWorkItems)
        ) {
            return null
        }

        // Each lease check re-evaluates the guard. A false result records the items (repeat
        // failures append duplicates) and throws to abort the action.
        val lease = OwnershipEvidenceDispatchLease {
            if (!ownershipEvidenceGuard()) {
                ownershipEvidenceRejectedAtDispatch = true
                rejectedWorkItemsAtDispatch += dispatchedWorkItems
                throw PhysicalWriteAuthorizationDeniedException()
            }
        }
        // Only the denial exception becomes null; any other exception from the action propagates.
        return try {
            action(lease)
        } catch (_: PhysicalWriteAuthorizationDeniedException) {
            null
        }
    }
}
