/*
 * Bundles the terminal evidence of one dispatched module operation: ids, address, provider,
 * execution, semantic outcome and kind, plus an optional reason code and identity and a DTC list.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.ModuleSemanticOutcome
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Unlike ValidNonDispatch, dispatchId is required here; reasonCode and identity may be null, and
 * dtcs may be empty.
 */
internal data class ValidTerminal(
    val evidenceId: String,
    val dispatchId: String,
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val physicalId: PhysicalModuleInstanceId,
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
    val execution: ModuleOperationExecution,
    val semantic: ModuleSemanticOutcome,
    val outcome: ModuleTerminalEvidenceKind,
    val reasonCode: String?,
    val identity: ValidatedModuleIdentity?,
    val dtcs: List<ModuleDtcEvidence>,
)
