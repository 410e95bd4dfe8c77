/*
 * Helper functions around the OBD layer. They turn responder evidence into CAN address pairs or
 * invalid-address observations, build ownership work items for OBD and UDS DTC reads, prepare an
 * admitted UDS request from a work item, record a terminal result for a dispatch request, and
 * build discovery observations. currentPhysicalAddresses and genericDtcWorkItems feed
 * ObdDiagnosticLayer.resolve, and invalidAddressObservations feeds its execute. Dispatch failures
 * surface as PhysicalDispatchRejectedException. The JvmName annotation fixes the Java class name
 * that holds these top-level functions.
 */
@file:JvmName("ObdDiagnosticLayerKt")

package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.CanAddressPair
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.DiagnosticRequestIdentity
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.ModuleDispatchFailure
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.ModuleSemanticOutcome
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.ModuleTerminalPayload
import com.welrivex.dashobd.layers.OwnershipWorkItem
import com.welrivex.dashobd.layers.PhysicalDispatchClaimResult
import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import com.welrivex.dashobd.layers.PhysicalDispatchRequest
import com.welrivex.dashobd.layers.PhysicalTerminalizeResult
import com.welrivex.dashobd.layers.ProductionModuleAddressFactory
import com.welrivex.dashobd.layers.ProductionModuleAddressResult
import com.welrivex.dashobd.layers.RawManifestedModuleOperation
import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import com.welrivex.dashobd.layers.RawModuleDtcEvidence
import com.welrivex.dashobd.layers.ResponderEvidence
import com.welrivex.dashobd.layers.StandardDiagnosticOwnershipWork
import com.welrivex.dashobd.layers.ValidatedModuleAddress
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext
import com.welrivex.dashobd.uds.AdmittedUdsRequestContextResult
import com.welrivex.dashobd.uds.UdsAddressingContext
import java.util.Locale

/**
 * Keeps evidence order and drops each responder the factory rejects; for accepted ones the
 * canonical addresses are parsed as hex, e.g. "7E0" becomes 2016 and "7E8" becomes 2024. A valid
 * result without a request address throws IllegalArgumentException, and text that is not hex
 * throws NumberFormatException.
 */
fun currentPhysicalAddresses(
    evidence: List<ResponderEvidence>,
    admittedGeneration: Long,
): List<CanAddressPair> = evidence.mapNotNull { candidate ->
    when (
        val resolved = ProductionModuleAddressFactory.fromCurrentResponderEvidence(
            evidence = candidate,
            admittedGeneration = admittedGeneration,
        )
    ) {
        is ProductionModuleAddressResult.Valid -> CanAddressPair(
            requestId = requireNotNull(resolved.value.canonicalRequestAddress).toUInt(16),
            responseId = resolved.value.canonicalResponseOrTargetAddress.toUInt(16),
        )
        is ProductionModuleAddressResult.Invalid -> null
    }
}

/**
 * The counterpart of currentPhysicalAddresses: it runs the same factory check and keeps only
 * the rejected responders. The index is the position in the full evidence list, so ids stay unique
 * within one call. The observation carries the candidate's own session generation, and its
 * identity uses the uppercase hex response id, e.g. 0x7e8 gives "UNRESOLVED:7E8". Locale.ROOT
 * keeps that text independent of the device locale.
 */
internal fun invalidAddressObservations(
    evidence: List<ResponderEvidence>,
    admittedGeneration: Long,
): List<RawModuleDiscoveryObservation> = evidence.mapIndexedNotNull { index, candidate ->
    when (
        ProductionModuleAddressFactory.fromCurrentResponderEvidence(candidate, admittedGeneration)
    ) {
        is ProductionModuleAddressResult.Valid -> null
        is ProductionModuleAddressResult.Invalid -> RawModuleDiscoveryObservation(
            observationId = "task11-invalid-address-$index",
            physicalGeneration = candidate.sessionGeneration,
            source = "LIVE_DIRECT_SCAN",
            rawAddress = RawModuleAddress(
                namespace = candidate.protocol,
                requestAddress = null,
                responseOrTargetAddress =
                    candidate.responseId.toString(16).uppercase(Locale.ROOT),
            ),
            reportedModuleKey = "UNRESOLVED:${candidate.responseId.toString(16).uppercase(Locale.ROOT)}",
            aliasAssertions = emptyList(),
            presence = "INSTALLED",
            manifestedOperations = emptyList(),
        )
    }
}

/**
 * Always three items for one address in fixed order: stored (03), pending (07) and permanent (0A)
 * DTC reads, each using the mode as its request identity text.
 */
fun genericDtcWorkItems(address: CanAddressPair): List<OwnershipWorkItem> = listOf(
    discoveryWork(address, "sae-j1979.mode03.read-stored-dtc", "03"),
    discoveryWork(address, "sae-j1979.mode07.read-pending-dtc", "07"),
    discoveryWork(address, "sae-j1979.mode0a.read-permanent-dtc", "0A"),
)

/**
 * Single work item that pairs the UDS read-DTC-information operation id with a fixed request
 * identity.
 */
fun udsDtcWork(address: CanAddressPair): OwnershipWorkItem = discoveryWork(
    address = address,
    operationId = StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION.value,
    requestIdentity = "1902FF",
)

/**
 * Every work item built here carries the MODULE_DISCOVERY capability, with the two strings wrapped
 * in their id types.
 */
private fun discoveryWork(
    address: CanAddressPair,
    operationId: String,
    requestIdentity: String,
): OwnershipWorkItem = OwnershipWorkItem(
    capability = DiagnosticProviderCapability.MODULE_DISCOVERY,
    address = address,
    operationId = DiagnosticProviderOperationId(operationId),
    requestIdentity = DiagnosticRequestIdentity(requestIdentity),
)

/**
 * Claims a physical dispatch for the work item and, on success, bundles the claimed request with
 * an admitted UDS context. The addressing comes from the claimed request's validated address
 * rather than from the work item's address, using 11-bit physical addressing and the
 * ISO_TP_CAN_11BIT protocol. A rejected claim throws PhysicalDispatchRejectedException with the
 * claim's failure.
 */
internal fun LayerExecutionContext.prepareRequest(workItem: OwnershipWorkItem): PreparedRequest =
    when (val claim = physicalRequestFor(workItem)) {
        is PhysicalDispatchClaimResult.Prepared -> {
            val request = claim.request
            val address = request.key.address
            // Throws IllegalArgumentException if the claimed address has no request address, since
            // physical11 takes a request id.
            val addressing = UdsAddressingContext.physical11(
                requestId = requireNotNull(address.canonicalRequestAddress),
                responseId = address.canonicalResponseOrTargetAddress,
            )
            // The context must accept the work item's operation id and the claimed request; a
            // rejection ends in IllegalStateException whose message includes the failure.
            val context = when (
                val prepared = AdmittedUdsRequestContext.create(
                    addressing = addressing,
                    protocol = "ISO_TP_CAN_11BIT",
                    requiredOperationId = workItem.operationId,
                    physicalRequest = request,
                )
            ) {
                is AdmittedUdsRequestContextResult.Valid -> prepared.context
                is AdmittedUdsRequestContextResult.Rejected -> error(
                    "Validated Task 11 work could not create an admitted request context: " +
                        prepared.failure,
                )
            }
            PreparedRequest(
                workItem = workItem,
                request = request,
                context = context,
            )
        }
        is PhysicalDispatchClaimResult.Rejected -> throw PhysicalDispatchRejectedException(
            claim.failure,
        )
    }

/**
 * Records a terminal payload for this request and turns every non-recorded outcome into
 * PhysicalDispatchRejectedException; reasonCode defaults to null and dtcs to an empty list.
 */
fun PhysicalDispatchRequest.terminalizeOrThrow(
    evidenceId: String,
    execution: ModuleOperationExecution,
    semantic: ModuleSemanticOutcome,
    outcome: ModuleTerminalEvidenceKind,
    reasonCode: String? = null,
    dtcs: List<RawModuleDtcEvidence> = emptyList(),
) {
    // Recorded returns normally; Rejected rethrows its evidence failure cast to
    // ModuleDispatchFailure; LedgerAlreadyTerminal reports LedgerClosed for this request's key.
    // The three unnamed nulls fill the payload parameters between reasonCode and dtcs.
    when (
        val terminal = terminalize(
            execution = execution,
            semantic = semantic,
            payload = ModuleTerminalPayload(
                evidenceId = evidenceId,
                outcome = outcome,
                reasonCode = reasonCode,
                null,
                null,
                null,
                dtcs = dtcs,
            ),
        )
    ) {
        is PhysicalTerminalizeResult.Recorded -> Unit
        is PhysicalTerminalizeResult.Rejected -> throw PhysicalDispatchRejectedException(
            terminal.evidence.failure as ModuleDispatchFailure,
        )
        is PhysicalTerminalizeResult.LedgerAlreadyTerminal -> throw PhysicalDispatchRejectedException(
            ModuleDispatchFailure.LedgerClosed(key),
        )
    }
}

/**
 * Builds a LIVE_DIRECT_SCAN observation of an installed module from a validated address, with
 * every given operation listed as read-only.
 */
fun directObservation(
    observationId: String,
    generation: Long,
    address: ValidatedModuleAddress,
    operations: List<OwnershipWorkItem>,
): RawModuleDiscoveryObservation = RawModuleDiscoveryObservation(
    observationId = observationId,
    physicalGeneration = generation,
    source = "LIVE_DIRECT_SCAN",
    rawAddress = RawModuleAddress(
        namespace = address.namespace.name,
        requestAddress = address.canonicalRequestAddress,
        responseOrTargetAddress = address.canonicalResponseOrTargetAddress,
    ),
    reportedModuleKey = buildString {
        append(address.namespace.name)
        append(':')
        // The request part and slash appear only when there is a request address: namespace name N
        // with "7E0" and "7E8" gives "N:7E0/7E8", and without a request address it gives "N:7E8".
        address.canonicalRequestAddress?.let { append(it).append('/') }
        append(address.canonicalResponseOrTargetAddress)
    },
    aliasAssertions = emptyList(),
    presence = "INSTALLED",
    manifestedOperations = operations.map {
        // Only the operation id string of each work item is kept; capability, address and request
        // identity are not carried over.
        RawManifestedModuleOperation(it.operationId.value, "READ_ONLY")
    },
)
