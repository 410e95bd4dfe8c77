/*
 * Reads stored trouble codes from vehicle modules over one shared UDS channel, and clears them,
 * recording each module's outcome as a status instead of letting one failure end the run. Every
 * read or clear first calls setupUds, which sends the adapter preamble and then the module's
 * header and receive filter. It then sends one request through a new UdsClient that shares the
 * scanner's channel and observer. Replies are turned into DtcQueryResult values and mapped by
 * mapDtcResult into per-module results and report totals. Modules run one after another because
 * each setup rewrites the shared channel's addressing; restoreObdDefaults returns the adapter to
 * the functional 7DF header.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.i18n.AppLanguage
import com.welrivex.dashobd.layers.StandardDiagnosticOwnershipWork
import com.welrivex.dashobd.obd.DtcDescriptionProvider
import com.welrivex.dashobd.regulated.ZenvoLorRegulatedBindings
import com.welrivex.dashobd.regulated.RegulatedAvailability
import com.welrivex.dashobd.regulated.RegulatedDiagnosticPath
import com.welrivex.dashobd.regulated.VerifiedRegulatedUdsBinding
import com.welrivex.dashobd.uds.dtc.DtcInfoParser
import com.welrivex.dashobd.uds.dtc.DtcListReport
import com.welrivex.dashobd.uds.dtc.DtcSubfunction
import com.welrivex.dashobd.vehicle.VehicleModule

import java.util.concurrent.CancellationException

/**
 * Universal UDS fault scanner: reads the stored DTCs of each given module one by one.
 *
 * A module that does not answer (timeout / transport failure), times out, or
 * returns an ECU negative is recorded as that status and the scan continues —
 * one dead module must not abort enumerating the rest of the bus.
 *
 * [generation] is the session-generation witness sampled at the start of each read;
 * [transactionObserver] is handed to every [UdsClient] the scanner creates — the default
 * [UdsTransactionObserver.NONE] keeps this behavior-neutral for callers that don't care.
 */
class UniversalUdsScanner(
    private val channel: UdsChannel,
    private val language: AppLanguage = AppLanguage.EN,
    private val generation: () -> Long = { 0L },
    private val transactionObserver: UdsTransactionObserver = UdsTransactionObserver.NONE,
) {
    /**
     * Admitted multi-ECU fault read. Validates every
     * [AdmittedUdsModuleRead.dtcRequest] against its module's own current
     * [addressingFor] route and [generation] at entry — all-or-error-all: a
     * single mismatch returns one [UdsModuleStatus.ERROR] result per module and
     * never issues any physical write. [UdsModuleStatus.NO_FAULTS] (a positive,
     * empty report) and [UdsModuleStatus.OK] (faults listed) count as reached modules.
     * [shouldStartNextRead] is checked before each module's setup and again before
     * its DTC request; once it returns false the scan stops and reports what it has.
     */
    suspend fun scanAdmittedModules(
        reads: List<AdmittedUdsModuleRead>,
        elmSetup: List<String>,
        shouldStartNextRead: () -> Boolean = { true },
    ): UdsScanReport {
        // The generation is sampled once, so every admitted read is compared against the same
        // value. A read admitted under generation 4 fails here if the session has since moved to
        // 5.
        val gen = generation()
        // Every admitted read must still match the current generation,
        // operation and route before any effect.
        if (reads.any { !it.isValidFor(gen) }) {
            // Validation is all-or-nothing. Each read gets an ERROR result and no command is sent,
            // so one stale entry blocks the whole batch. The metadata records the current
            // generation, not the one carried by the read.
            return UdsScanReport(
                modulesConfigured = reads.size,
                modulesReached = 0,
                totalFaults = 0,
                results = reads.map { read ->
                    UdsModuleResult(
                        module = read.module,
                        status = UdsModuleStatus.ERROR,
                        note = "TASK11_CONTEXT_MISMATCH",
                        metadata = UdsResponseMetadata(null, read.module.protocol, "1902FF", gen),
                    )
                },
            )
        }
        // Results are collected only for modules actually attempted. After an early stop, results
        // can be shorter than reads while modulesConfigured still reports reads.size.
        val results = mutableListOf<UdsModuleResult>()
        for (admitted in reads) {
            // Stopping here leaves the current module without any result entry, and no adapter
            // command is sent for it.
            if (!shouldStartNextRead()) break
            try {
                setupUds(admitted.module, elmSetup)
                if (!shouldStartNextRead()) break
                // The admitted path sends the prevalidated dtcRequest directly instead of going
                // through UdsServices. Its reply is decoded locally by toDtcQueryResult.
                val result = UdsClient(
                    channel = channel,
                    observer = transactionObserver,
                ).requestDetailedAdmitted(
                    UdsCommand.readDtcByStatusMask(0xFF.toByte()), admitted.dtcRequest,
                )
                // The raw transaction is first normalized to a DtcQueryResult, so admitted reads
                // and catalog reads share the same status mapping in mapDtcResult.
                results += mapDtcResult(admitted.module, result.toDtcQueryResult())
            } catch (ce: CancellationException) {
                // Without this rethrow, the Throwable branch below would swallow cancellation and
                // record it as a module ERROR.
                throw ce // structured cancellation must propagate, not become an ECU result
            } catch (t: Throwable) {
                // The note prefers the exception message and falls back to the class name. Unlike
                // the validation failure, the metadata here carries the request's own generation
                // and addressing mode.
                results += UdsModuleResult(
                    module = admitted.module,
                    status = UdsModuleStatus.ERROR,
                    note = t.message ?: t::class.simpleName ?: "exception",
                    metadata = UdsResponseMetadata(
                        null,
                        admitted.module.protocol,
                        "1902FF",
                        admitted.dtcRequest.generation,
                        admitted.dtcRequest.addressing.mode,
                    ),
                )
            }
        }
        // Only OK and NO_FAULTS count as reached; timeouts, negatives and adapter outcomes do not.
        // totalFaults sums the filtered fault lists.
        return UdsScanReport(
            modulesConfigured = reads.size,
            modulesReached = results.count { it.status in reachedStatuses },
            totalFaults = results.sumOf { it.faults.size },
            results = results,
        )
    }

    /**
     * Enumerates [modules] and records their faults. [elmSetup] is the adapter
     * initialization preamble; it is re-applied before each module.
     */
    suspend fun scanModules(
        modules: List<VehicleModule>,
        elmSetup: List<String>,
    ): UdsScanReport = scanModulesWithBinding(modules, elmSetup, regulatedBinding = null)

    // Looks up a verified binding for workKey and path, and scans only when one exists. The
    // binding is passed into every module's request context.
    suspend fun scanRegulatedModules(
        workKey: String,
        path: RegulatedDiagnosticPath,
        modules: List<VehicleModule>,
        elmSetup: List<String>,
    ): RegulatedUdsScanAcquisition {
        // When no binding is found, nothing is sent to the adapter and the result carries
        // NOT_YET_MAPPED with no report.
        val binding = ZenvoLorRegulatedBindings.verifiedUdsBindingFor(workKey, path)
            ?: return RegulatedUdsScanAcquisition(RegulatedAvailability.NOT_YET_MAPPED)
        val report = scanModulesWithBinding(modules, elmSetup, binding)
        return RegulatedUdsScanAcquisition(RegulatedAvailability.SUPPORTED, report)
    }

    // Shared body of scanModules and scanRegulatedModules. A null binding means an ordinary scan.
    // There is no stop callback, so every module in the list is attempted.
    private suspend fun scanModulesWithBinding(
        modules: List<VehicleModule>,
        elmSetup: List<String>,
        regulatedBinding: VerifiedRegulatedUdsBinding?,
    ): UdsScanReport {
        val results =
            modules.map { module ->
                try {
                    // scanModule already converts addressing and request failures into results, so
                    // this catch only sees throws that escape it.
                    scanModule(module, elmSetup, regulatedBinding)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // generation() is sampled again at catch time, so this metadata may show a
                    // different generation from the one scanModule used for the request.
                    UdsModuleResult(
                        module = module,
                        status = UdsModuleStatus.ERROR,
                        note = t.message ?: t::class.simpleName ?: "exception",
                        metadata = UdsResponseMetadata(null, module.protocol, "1902FF", generation()),
                    )
                }
            }
        // modulesConfigured equals results.size here, because map yields exactly one result per
        // module.
        return UdsScanReport(
            modulesConfigured = modules.size,
            modulesReached = results.count { it.status in reachedStatuses },
            totalFaults = results.sumOf { it.faults.size },
            results = results,
        )
    }

    // Clears stored codes on one module. Addressing is resolved before any adapter command, so an
    // unsupported address shape returns TRANSPORT_FAILURE with zero traffic.
    suspend fun clearModule(module: VehicleModule, elmSetup: List<String>): UdsClearResult {
        val gen = generation()
        val addressing = try { addressingFor(module) } catch (t: Throwable) {
            return UdsClearResult(module, UdsClearStatus.TRANSPORT_FAILURE, detail = t.message.orEmpty(), metadata = UdsResponseMetadata(null, module.protocol, "14FFFFFF", gen, null))
        }
        // Setup and the clear request share one try, so a throw during the preamble and a throw
        // during the request both become TRANSPORT_FAILURE. The detail is prefixed with the
        // exception class name.
        val result = try {
            setupUds(module, elmSetup)
            val client = UdsClient(channel = channel, observer = transactionObserver)
            UdsServices(client).clearDiagnosticInformation(context = UdsRequestContext(addressing = addressing, protocol = module.protocol, generation = gen))
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            return UdsClearResult(module, UdsClearStatus.TRANSPORT_FAILURE, detail = "${t::class.simpleName}:${t.message.orEmpty()}", metadata = UdsResponseMetadata(null, module.protocol, "14FFFFFF", gen, addressing.mode))
        }
        // Each outcome copies the write, continuation and busy-retry counts from its evidence. For
        // transport failures, the write count decides the status. A firewall denial with zero
        // writes is DENIED_BY_FIREWALL. Any physical write, for example one write then a dropped
        // link, is OUTCOME_UNKNOWN, since the ECU may have cleared. Zero writes for any other
        // failure is TRANSPORT_FAILURE.
        return when (result) {
            is ClearDiagnosticResult.Success -> UdsClearResult(module, UdsClearStatus.OK, metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
            is ClearDiagnosticResult.Negative -> UdsClearResult(module, UdsClearStatus.ECU_NEGATIVE, nrc = result.response.nrcCode, metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
            is ClearDiagnosticResult.Timeout -> UdsClearResult(module, UdsClearStatus.TIMEOUT, metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
            is ClearDiagnosticResult.ElmText -> UdsClearResult(module, UdsClearStatus.ELM_OUTCOME, detail = result.raw, metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
            is ClearDiagnosticResult.TransportFailure -> UdsClearResult(module, if (result.failure == UdsTransportFailure.FIREWALL_DENIED && result.evidence.physicalWriteCount == 0) UdsClearStatus.DENIED_BY_FIREWALL else if (result.evidence.physicalWriteCount > 0) UdsClearStatus.OUTCOME_UNKNOWN else UdsClearStatus.TRANSPORT_FAILURE, detail = result.detail.orEmpty(), metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
            is ClearDiagnosticResult.Malformed -> UdsClearResult(module, UdsClearStatus.MALFORMED, detail = result.raw.toSpacedHex(), metadata = result.metadata, physicalWriteCount = result.evidence.physicalWriteCount, continuationReadCount = result.evidence.continuationReadCount, busyRetryCount = result.evidence.busyRetryCount)
        }
    }

    /** Restores automatic receive, CAN auto-formatting and the functional 7DF header. */
    suspend fun restoreObdDefaults() {
        // Each command is wrapped on its own, so a failing command does not stop the next one from
        // being sent.
        runCatching { channel.command("AT AR") }
        runCatching { channel.command("ATCAF1") }
        runCatching { channel.command("AT SH 7DF") }
    }

    // The generation is sampled once per module and carried into the request context and into
    // every error result this method builds.
    private suspend fun scanModule(
        module: VehicleModule,
        elmSetup: List<String>,
        regulatedBinding: VerifiedRegulatedUdsBinding?,
    ): UdsModuleResult {
        // This is sampled before addressing is derived, so even an addressing rejection records
        // the generation current at entry.
        val gen = generation()
        val addressing = try {
            addressingFor(module)
        } catch (t: Throwable) {
            // Addressing errors become TRANSPORT_FAILURE with a null mode, because no route exists
            // to report.
            return UdsModuleResult(
                module, UdsModuleStatus.TRANSPORT_FAILURE,
                note = "UNSUPPORTED_ADDRESSING: ${t.message.orEmpty()}",
                metadata = UdsResponseMetadata(null, module.protocol, "1902FF", gen, null),
            )
        }
        // Setup and request are both inside this try, so a failure during the preamble is reported
        // as ERROR rather than as a transport status.
        val queryResult = try {
            setupUds(module, elmSetup)
            UdsServices(
                UdsClient(channel = channel, observer = transactionObserver),
            ).readDtcByStatusMask(
                255,
                UdsRequestContext(
                    addressing = addressing,
                    protocol = module.protocol,
                    generation = gen,
                    regulatedBinding = regulatedBinding,
                ),
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            return UdsModuleResult(
                module, UdsModuleStatus.ERROR,
                note = t.message ?: t::class.simpleName ?: "exception",
                metadata = UdsResponseMetadata(
                    null,
                    module.protocol,
                    "1902FF",
                    gen,
                    addressing.mode,
                ),
            )
        }
        // A result object returned by the services layer, including a negative or a timeout, is
        // mapped here; only thrown exceptions take the ERROR branches above.
        return mapDtcResult(module, queryResult)
    }

    /** Applies the adapter preamble, then targets [module]. */
    private suspend fun setupUds(
        module: VehicleModule,
        elmSetup: List<String>,
    ) {
        // The preamble goes out first, so the module's header and receive filter are the last
        // values set before the request.
        elmSetup.forEach { channel.command(it) }
        // Addresses are only uppercased here, not stripped of spaces as in addressingFor.
        channel.command("ATSH ${module.requestAddress.uppercase()}")
        channel.command("ATCRA ${module.responseAddress.uppercase()}")
    }

    // Turns one query outcome into a module result. Only Success can carry faults; every other
    // branch leaves the fault list empty.
    private fun mapDtcResult(
        module: VehicleModule,
        result: DtcQueryResult,
    ): UdsModuleResult =
        when (result) {
            is DtcQueryResult.Success -> {
                // A report that is not a DtcListReport yields no records, so the module is
                // reported as NO_FAULTS. The codes "P0000" and "U3FFF-FF" are dropped and never
                // counted toward totalFaults.
                val faults =
                    (result.report as? DtcListReport)
                        ?.records
                        .orEmpty()
                        .filter { it.code != "P0000" && it.code != "U3FFF-FF" }
                        .map { rec ->
                            UdsFault(
                                code = rec.code,
                                description = DtcDescriptionProvider.describe(rec.code, null, language),
                            )
                        }
                // A report whose records are all filtered codes also gives NO_FAULTS, which still
                // counts as reached.
                UdsModuleResult(
                    module = module,
                    status = if (faults.isEmpty()) UdsModuleStatus.NO_FAULTS else UdsModuleStatus.OK,
                    faults = faults,
                    metadata = result.metadata,
                )
            }
            is DtcQueryResult.Negative ->
                UdsModuleResult(
                    module = module,
                    status = UdsModuleStatus.ECU_NEGATIVE,
                    note =
                        "negative response NRC 0x${
                            result.response.nrcCode
                                .toString(16)
                                .uppercase()
                        }",
                    nrc = result.response.nrcCode,
                    metadata = result.metadata,
                )
            is DtcQueryResult.Timeout ->
                UdsModuleResult(
                    module = module,
                    status = UdsModuleStatus.TIMEOUT,
                    metadata = result.metadata,
                )
            is DtcQueryResult.ElmText ->
                UdsModuleResult(
                    module = module,
                    status =
                        if (result.outcome ==
                            com.welrivex.dashobd.uds.ElmDiagnosticOutcome.COMMAND_REJECTED
                        ) {
                            // This is the case where the adapter answered with a rejection; the
                            // note says the vehicle never received the command.
                            UdsModuleStatus.ADAPTER_REJECTED
                        } else {
                            // Every other adapter text outcome keeps its enum name as the note.
                            UdsModuleStatus.ELM_OUTCOME
                        },
                    note = if (result.outcome == com.welrivex.dashobd.uds.ElmDiagnosticOutcome.COMMAND_REJECTED) "adapter rejected the diagnostic command (ELM \"?\"); the vehicle never received it" else result.outcome.name,
                    raw = result.raw,
                    metadata = result.metadata,
                )
            is DtcQueryResult.TransportFailure ->
                UdsModuleResult(
                    module = module,
                    status = UdsModuleStatus.TRANSPORT_FAILURE,
                    note = listOfNotNull(result.failure.name, result.detail).joinToString(": "),
                    metadata = result.metadata,
                )
            is DtcQueryResult.Malformed ->
                UdsModuleResult(
                    module = module,
                    status = UdsModuleStatus.MALFORMED,
                    note = "malformed ReadDTCInformation response",
                    metadata = result.metadata,
                )
        }

    /**
     * Derives addressing from the module catalog: request 7DF is functional
     * 11-bit and 18DB33F1 functional 29-bit, each expecting the module's single
     * response id; otherwise 3-character request/response ids are `physical11`
     * and 8-character ones `physical29`. Any other or mixed shape is rejected.
     */
    private fun addressingFor(module: VehicleModule): UdsAddressingContext {
        // Spaces are removed and case is folded before matching, so "7e 0" compares as "7E0".
        val request = module.requestAddress.replace(" ", "").uppercase()
        val response = module.responseAddress.replace(" ", "").uppercase()
        // Functional requests are checked before length. "7DF" with response "7E8" is functional11
        // expecting {7E8}, whereas "7E0" with "7E8" falls to physical11.
        return when {
            request == "7DF" -> UdsAddressingContext.functional11(request, setOf(response))
            request == "18DB33F1" -> UdsAddressingContext.functional29(request, setOf(response))
            // Shapes are judged by length only. "7E0" paired with "18DAF110" matches neither
            // branch and throws.
            request.length == 3 && response.length == 3 ->
                UdsAddressingContext.physical11(request, response)
            request.length == 8 && response.length == 8 ->
                UdsAddressingContext.physical29(request, response)
            else -> throw IllegalArgumentException("unsupported or mixed UDS addressing context")
        }
    }

    /**
     * True iff the [AdmittedUdsModuleRead.dtcRequest]'s generation and operation id
     * match and its addressing still equals the module's current [addressingFor]
     * route — validated entirely before any physical write.
     */
    private fun AdmittedUdsModuleRead.isValidFor(expectedGeneration: Long): Boolean {
        // The checks run cheapest first: generation, then operation id, then the recomputed route.
        if (dtcRequest.generation != expectedGeneration) return false
        if (dtcRequest.physicalRequest.key.operationId !=
            StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION
        ) {
            return false
        }
        // If the module's addresses can no longer be mapped, the read is treated as invalid
        // instead of throwing.
        val recomputed = runCatching { addressingFor(module) }.getOrNull() ?: return false
        return recomputed.sameRouteAs(dtcRequest.addressing)
    }

    // Compares mode, request id, expected responders and both extended addresses. Any difference,
    // even in the responder set alone, counts as a changed route.
    private fun UdsAddressingContext.sameRouteAs(other: UdsAddressingContext): Boolean =
        mode == other.mode &&
            requestId == other.requestId &&
            expectedResponders == other.expectedResponders &&
            requestExtendedAddress == other.requestExtendedAddress &&
            responseExtendedAddress == other.responseExtendedAddress

    // Keeps the transaction's metadata on every branch, so the caller sees the same metadata
    // whatever the outcome.
    private fun UdsTransaction.toDtcQueryResult(): DtcQueryResult {
        return when (val udsResult = result) {
            is UdsResult.Positive -> {
                val payload = udsResult.payload
                // The first payload byte must echo the report-by-status-mask subfunction. An empty
                // payload or a different subfunction is Malformed before any parsing.
                if (payload.isEmpty() || (payload[0].toInt() and 0xFF) != DtcSubfunction.REPORT_DTC_BY_STATUS_MASK.id) {
                    return DtcQueryResult.Malformed(payload, metadata)
                }
                // A null from the parser also becomes Malformed, keeping the raw payload.
                val report = DtcInfoParser.parse(DtcSubfunction.REPORT_DTC_BY_STATUS_MASK, payload)
                if (report != null) {
                    DtcQueryResult.Success(report, metadata)
                } else {
                    DtcQueryResult.Malformed(payload, metadata)
                }
            }
            is UdsResult.Negative -> DtcQueryResult.Negative(udsResult.response, metadata)
            is UdsResult.Timeout -> DtcQueryResult.Timeout(metadata)
            is UdsResult.ElmTextOutcome -> DtcQueryResult.ElmText(udsResult.outcome, udsResult.raw, metadata)
            is UdsResult.TransportFailure -> DtcQueryResult.TransportFailure(udsResult.failure, udsResult.detail, metadata)
            is UdsResult.Malformed -> DtcQueryResult.Malformed(udsResult.raw, metadata)
        }
    }

    // Single source for which statuses count toward modulesReached across both scan paths.
    private companion object {
        val reachedStatuses =
            setOf(UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS)
    }
}
