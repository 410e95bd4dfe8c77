/*
 * Describes one module's final scan result: its origin, physical instance, optional validated
 * identity, status and optional reason, plus the backing operations, inventory sources, module
 * keys, DTCs and optional dispatch ID.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

sealed interface InstalledModuleTerminalResult {
    val origin: ModuleTerminalResultOrigin
    val physicalId: PhysicalModuleInstanceId
    val identity: ValidatedModuleIdentity?
    val status: ModuleTerminalStatus
    val reason: ModuleTerminalReason?
    val manifestedOperations: List<ManifestedModuleOperation>
    val inventoryProvenance: Set<ModuleInventorySource>
    val reportedModuleKeys: Set<String>
    val dtcs: List<ModuleDtcEvidence>
    val supportingDispatchId: String?
}
