/*
 * Carries the result of reconciling one scan generation: its terminal results, the dispatch and
 * non-dispatch evidence, the export counts, and the manifested operations grouped per physical
 * module instance.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.NonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.PhysicalDispatchEvidence
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

/**
 * The generation field ties every list and map here to one scan; tileOperations is keyed by
 * physical instance, not by module key.
 */
data class InstalledModuleReconciliation(
    val generation: Long,
    val terminalResults: List<InstalledModuleTerminalResult>,
    val physicalDispatchEvidence: List<PhysicalDispatchEvidence>,
    val nonDispatchEvidence: List<NonDispatchDecisionEvidence>,
    val exportCounts: InstalledModuleExportCounts,
    val tileOperations: Map<PhysicalModuleInstanceId, List<ManifestedModuleOperation>>,
)
