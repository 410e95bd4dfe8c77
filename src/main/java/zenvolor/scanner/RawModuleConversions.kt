/*
 * Converts typed dispatch-layer values into the raw, string-and-id shaped records used by the
 * snapshot. The JvmName annotation makes Java callers reach these functions through the class
 * RawInstalledModuleSnapshotFactoryKt. Observations are rebuilt field by field, with nested
 * assertion and operation lists mapped into new lists. Addresses flatten to a namespace name plus
 * canonical addresses. Failures spread across nullable columns, where each column is filled only
 * by the variants that carry that value.
 */
@file:JvmName("RawInstalledModuleSnapshotFactoryKt")

package zenvolor.scanner

import com.welrivex.dashobd.layers.ModuleDispatchFailure
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.RawAliasAssertion
import com.welrivex.dashobd.layers.RawManifestedModuleOperation
import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import com.welrivex.dashobd.layers.RawModuleDispatchFailureDetail
import com.welrivex.dashobd.layers.RawPhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.ValidatedModuleAddress

// Copies the observation so the snapshot shares no address or list instances with the layer results.
internal fun RawModuleDiscoveryObservation.defensiveCopy(): RawModuleDiscoveryObservation =
    RawModuleDiscoveryObservation(
        observationId = observationId,
        physicalGeneration = physicalGeneration,
        source = source,
        rawAddress = rawAddress?.copy(),
        reportedModuleKey = reportedModuleKey,
        aliasAssertions = aliasAssertions?.map { assertion ->
            RawAliasAssertion(
                physicalGeneration = assertion.physicalGeneration,
                rawAddress = assertion.rawAddress?.copy(),
                leftModuleKey = assertion.leftModuleKey,
                rightModuleKey = assertion.rightModuleKey,
                supportingObservationIds = assertion.supportingObservationIds?.toList(),
                evidenceKind = assertion.evidenceKind,
            )
        },
        presence = presence,
        manifestedOperations = manifestedOperations?.map { operation ->
            RawManifestedModuleOperation(
                operationId = operation.operationId,
                safety = operation.safety,
            )
        },
    )

/**
 * The namespace is stored as its enum name. Only the canonical request and response-or-target
 * addresses are carried over.
 */
internal fun ValidatedModuleAddress.toRaw(): RawModuleAddress =
    RawModuleAddress(
        namespace = namespace.name,
        requestAddress = canonicalRequestAddress,
        responseOrTargetAddress = canonicalResponseOrTargetAddress,
    )

/**
 * Private to this file and reached only from toRawDetail, for the three failure variants that hold
 * an admission key. It reuses the address conversion above.
 */
private fun PhysicalDispatchAdmissionKey.toRaw(): RawPhysicalDispatchAdmissionKey =
    RawPhysicalDispatchAdmissionKey(
        physicalGeneration = physicalGeneration,
        rawAddress = address.toRaw(),
        operationId = operationId.value,
    )

/**
 * The when blocks list every variant without an else, so a new LedgerRecordable subtype stops
 * compilation there until each column is decided; the as? casts give no such signal. The failure
 * type is the runtime class's simple name. For example, StaleGeneration with expected 5 and
 * observed 4 yields failureType "StaleGeneration", expectedGeneration 5, observedGeneration 4, and
 * null in every other column.
 */
internal fun ModuleDispatchFailure.LedgerRecordable.toRawDetail(): RawModuleDispatchFailureDetail =
    RawModuleDispatchFailureDetail(
        failureType = this::class.simpleName,
        admissionKey = when (this) {
            is ModuleDispatchFailure.DuplicatePhysicalWork -> key.toRaw()
            is ModuleDispatchFailure.MissingOwnedWork -> key.toRaw()
            is ModuleDispatchFailure.TerminalizeBeforeClaim -> key.toRaw()
            is ModuleDispatchFailure.InvalidPhysicalAddress,
            is ModuleDispatchFailure.StaleGeneration,
            is ModuleDispatchFailure.PhysicalTransportAlreadyBound,
            is ModuleDispatchFailure.DispatchAlreadyTerminalized,
            is ModuleDispatchFailure.InvalidTerminalCombination,
            -> null
        },
        expectedGeneration = (this as? ModuleDispatchFailure.StaleGeneration)?.expected,
        observedGeneration = (this as? ModuleDispatchFailure.StaleGeneration)?.observed,
        boundPhysicalGeneration = when (this) {
            is ModuleDispatchFailure.PhysicalTransportAlreadyBound -> physicalGeneration
            is ModuleDispatchFailure.InvalidTerminalCombination -> null
            is ModuleDispatchFailure.InvalidPhysicalAddress,
            is ModuleDispatchFailure.StaleGeneration,
            is ModuleDispatchFailure.DuplicatePhysicalWork,
            is ModuleDispatchFailure.MissingOwnedWork,
            is ModuleDispatchFailure.DispatchAlreadyTerminalized,
            is ModuleDispatchFailure.TerminalizeBeforeClaim,
            -> null
        },
        providerId = (this as? ModuleDispatchFailure.MissingOwnedWork)?.providerId?.value,
        operationId = (this as? ModuleDispatchFailure.InvalidPhysicalAddress)?.operationId?.value,
        claimCount = (this as? ModuleDispatchFailure.DuplicatePhysicalWork)?.claimCount,
        addressReason = when (this) {
            is ModuleDispatchFailure.InvalidPhysicalAddress -> reason.name
            is ModuleDispatchFailure.InvalidTerminalCombination,
            is ModuleDispatchFailure.DuplicatePhysicalWork,
            is ModuleDispatchFailure.StaleGeneration,
            is ModuleDispatchFailure.MissingOwnedWork,
            is ModuleDispatchFailure.PhysicalTransportAlreadyBound,
            is ModuleDispatchFailure.DispatchAlreadyTerminalized,
            is ModuleDispatchFailure.TerminalizeBeforeClaim,
            -> null
        },
        terminalEvidenceId = (this as? ModuleDispatchFailure.InvalidTerminalCombination)?.terminalEvidenceId,
        terminalCombinationReason = (this as? ModuleDispatchFailure.InvalidTerminalCombination)?.reason?.name,
    )
