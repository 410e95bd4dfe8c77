/*
 * Fixes one module's terminal scan result as read-only properties. The four collection arguments
 * are copied on construction, so the caller may reuse or change its own sets and lists afterwards
 * without affecting this result.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

class ImmutableInstalledModuleTerminalResult(
    physicalId: PhysicalModuleInstanceId,
    origin: ModuleTerminalResultOrigin,
    supportingDispatchId: String?,
    reportedModuleKeys: Set<String>,
    inventoryProvenance: Set<ModuleInventorySource>,
    status: ModuleTerminalStatus,
    reason: ModuleTerminalReason?,
    manifestedOperations: List<ManifestedModuleOperation>,
    identity: ValidatedModuleIdentity?,
    dtcs: List<ModuleDtcEvidence>
) : InstalledModuleTerminalResult {
    /**
     * These six values are stored as passed; supportingDispatchId, reason and identity may be
     * null.
     */
    override val physicalId: PhysicalModuleInstanceId = physicalId
    override val origin: ModuleTerminalResultOrigin = origin
    override val supportingDispatchId: String? = supportingDispatchId
    override val status: ModuleTerminalStatus = status
    override val reason: ModuleTerminalReason? = reason
    override val identity: ValidatedModuleIdentity? = identity
    /**
     * toSet builds a new set, so keys later added to the caller's set are not seen here.
     */
    override val reportedModuleKeys: Set<String> = reportedModuleKeys.toSet()
    override val inventoryProvenance: Set<ModuleInventorySource> = inventoryProvenance.toSet()
    /**
     * Copied with toList for the same reason, keeping element order.
     */
    override val manifestedOperations: List<ManifestedModuleOperation> =
        manifestedOperations.toList()
    override val dtcs: List<ModuleDtcEvidence> = dtcs.toList()
}
