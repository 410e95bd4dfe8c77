/*
 * Builds a raw snapshot of one scan generation from a scan transaction result and a closed
 * dispatch ledger, after checking that the two agree on generation. Discovery observations from
 * every layer result are flattened and copied. Each ledger collection (physical dispatches,
 * non-dispatch decisions, terminal evidence, failures) is mapped one-to-one into raw records. In
 * those records, typed values become enum-name strings, raw addresses or plain ids through the
 * conversion helpers. Nothing is kept between calls, and the inputs are only read.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DispatchLedgerSnapshot
import com.welrivex.dashobd.layers.DispatchLedgerState
import com.welrivex.dashobd.layers.RawDispatchLedgerFailure
import com.welrivex.dashobd.layers.RawInstalledModuleScanSnapshot
import com.welrivex.dashobd.layers.RawModuleDtcEvidence
import com.welrivex.dashobd.layers.RawModuleTerminalEvidence
import com.welrivex.dashobd.layers.RawNonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.RawPhysicalDispatchEvidence
import zenvolor.ui.modules.LayeredModuleScanTransaction

/**
 * Has no fields, so one instance can serve any number of create calls.
 */
class RawInstalledModuleSnapshotFactory {
    fun create(
        generation: Long,
        transaction: LayeredModuleScanTransaction.Result,
        ledger: DispatchLedgerSnapshot,
    ): RawInstalledModuleScanSnapshot {
        // Zero or a negative generation throws IllegalArgumentException before any mapping starts.
        require(generation > 0L) {
            "A raw installed-module snapshot requires a positive generation."
        }
        // For example, generation 5 with a ledger built for generation 4 is rejected. Per-evidence
        // generations below are copied as they stand and are not checked against this value.
        require(ledger.physicalGeneration == generation) {
            "The dispatch ledger must match the admitted physical generation."
        }
        // Only OPEN is refused, and every other ledger state passes. The checks run in this order,
        // so the first one that fails supplies the exception message.
        require(ledger.state != DispatchLedgerState.OPEN) {
            "An open dispatch ledger cannot authorize reconciliation."
        }
        // Discoveries keep layer order, then each layer's own order. Non-dispatch decisions get an
        // id from the generation and their list position: the third entry at generation 7 becomes
        // "ledger-nondispatch-7-2". Reordering that ledger list therefore changes the ids.
        // Terminal evidence stores its execution, semantic outcome and payload outcome as enum
        // names and maps each DTC entry into its own raw record.
        return RawInstalledModuleScanSnapshot(
            physicalGeneration = generation,
            discoveries = transaction.report.layerResults
                .flatMap { result -> result.moduleDiscoveryObservations.map { it.defensiveCopy() } },
            physicalDispatchEvidence = ledger.physicalDispatchEvidence.map { evidence ->
                RawPhysicalDispatchEvidence(
                    dispatchId = evidence.dispatchId,
                    physicalGeneration = evidence.admissionKey.physicalGeneration,
                    rawAddress = evidence.admissionKey.address.toRaw(),
                    operationId = evidence.admissionKey.operationId.value,
                    providerId = evidence.providerId,
                )
            },
            nonDispatchEvidence = ledger.nonDispatchEvidence.mapIndexed { index, evidence ->
                RawNonDispatchDecisionEvidence(
                    evidenceId = "ledger-nondispatch-$generation-$index",
                    physicalGeneration = evidence.physicalGeneration,
                    rawAddress = evidence.address.toRaw(),
                    operationId = evidence.operationId.value,
                    providerId = evidence.providerId.value,
                    reason = evidence.reason.name,
                )
            },
            terminalEvidence = ledger.terminalEvidence.map { evidence ->
                RawModuleTerminalEvidence(
                    evidenceId = evidence.evidenceId,
                    dispatchId = evidence.dispatchId,
                    physicalGeneration = evidence.admissionKey.physicalGeneration,
                    rawAddress = evidence.admissionKey.address.toRaw(),
                    operationId = evidence.admissionKey.operationId.value,
                    providerId = evidence.providerId,
                    execution = evidence.execution.name,
                    semanticOutcome = evidence.semanticOutcome.name,
                    outcome = evidence.payload.outcome.name,
                    reasonCode = evidence.payload.reasonCode,
                    variant = evidence.payload.variant,
                    software = evidence.payload.software,
                    identitySource = evidence.payload.identitySource,
                    dtcs = evidence.payload.dtcs.map { dtc ->
                        RawModuleDtcEvidence(
                            code = dtc.code,
                            source = dtc.source,
                            decoded = dtc.decoded,
                        )
                    },
                )
            },
            dispatchFailures = ledger.failures.map { evidence ->
                RawDispatchLedgerFailure(
                    evidenceId = evidence.evidenceId,
                    physicalGeneration = evidence.physicalGeneration,
                    dispatchId = evidence.dispatchId,
                    detail = evidence.failure.toRawDetail(),
                )
            },
        )
    }
}
