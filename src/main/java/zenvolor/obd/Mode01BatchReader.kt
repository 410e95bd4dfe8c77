/*
 * Reads OBD mode 01 PIDs over an ObdTransport, packing up to six PIDs into one request and
 * decoding each PID's reply into a display string. readBatchChunk reads one chunk and classifies
 * both the whole reply and each member. readDisplayValuesWithDiagnostics filters the PIDs, orders
 * them with SaePollScheduler and sends them in chunks, falling back to one request per PID when no
 * payload can be parsed from a batch reply. Each step can feed two optional sinks: a
 * PidPollTruthTracker that receives per-PID requested, terminal or positive outcomes, and a
 * SaePidKnowledge that learns which ECUs answer for which PID. Most of those writes pass through a
 * Mode01EvidenceCommit as record blocks, while request marks and transport-failure outcomes are
 * written straight away.
 */
package zenvolor.obd

import java.util.Locale
import java.util.concurrent.CancellationException

object Mode01BatchReader {
    /**
     * One request sent to the transport and its raw reply. requestedCommands holds the single-PID
     * commands asked for, and decodedCommands holds those that produced a display value. As set
     * here, batchComplete is true only when every requested command decoded or, for a lone PID,
     * the reply was NO DATA.
     */
    data class BatchExchange(
        val command: String,
        val rawResponse: String,
        val transactionLatencyMs: Long = 0,
        val requestedCommands: Set<String> = emptySet(),
        val decodedCommands: Set<String> = emptySet(),
        val batchComplete: Boolean = true
    )

    /**
     * Result of readDisplayValuesWithDiagnostics. values maps single-PID command strings to
     * display strings, and freshValues is the same map in every result built here.
     * selectedSourceByCommand names the ECU whose payload was chosen for each decoded command, or
     * null when that record had no source.
     */
    data class ReadResult(
        val values: Map<String, String>,
        val exchanges: List<BatchExchange>,
        val freshValues: Map<String, String> = values,
        val usedSinglePidFallback: Boolean = false,
        val saeResults: List<SaeServiceResult> = emptyList(),
        val pollPlan: SaePollPlan? = null,
        val selectedSourceByCommand: Map<String, String?> = emptyMap(),
        internal val evidenceCommit: Mode01EvidenceCommit = Mode01EvidenceCommit.immediate()
    ) {
        /**
         * Forwards to the Mode01EvidenceCommit that received every truth and knowledge record
         * block during the read; request marks and transport-failure terminals went to the tracker
         * directly and do not wait for it.
         */
        fun commitEvidence() = evidenceCommit.commit()
    }

    /**
     * Serves both as the chunk size for batch requests and as the queue depth handed to the poll
     * scheduler.
     */
    private const val MaxPidsPerRequest = 6

    /**
     * Appends each PID number as two uppercase hex digits after service 01, e.g. PIDs 12 and 13
     * give "010C0D"; Locale.US keeps the formatting independent of the device locale.
     */
    fun commandFor(pids: List<CatalogPid>): String =
        "01" + pids.joinToString("") { pid -> "%02X".format(Locale.US, pid.pid) }

    /**
     * PIDs not verified for production are dropped from the chunk; a chunk of
     * more than six PIDs is rejected.
     */
    fun readBatchChunk(
        transport: ObdTransport,
        pids: List<CatalogPid>,
        monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
        truthTracker: PidPollTruthTracker? = null,
        evidenceCommit: Mode01EvidenceCommit = Mode01EvidenceCommit.immediate()
    ): BoundedBatchResult {
        // Unverified PIDs are dropped by calling again with the filtered list. That call sees
        // equal sizes, so recursion goes at most one level deep, and the limit below counts
        // verified PIDs only: seven PIDs with one unverified pass.
        val verifiedPids = pids.filter(CatalogPid::isVerifiedForProduction)
        if (verifiedPids.size != pids.size) {
            return readBatchChunk(transport, verifiedPids, monotonicNowMs, truthTracker, evidenceCommit)
        }
        require(pids.size <= MaxPidsPerRequest) { "A batch chunk may contain at most 6 PIDs" }
        val command = commandFor(pids)
        // A list that is empty after filtering returns ACCEPTED with no members and the bare
        // command "01", without touching the transport or the tracker.
        if (pids.isEmpty()) {
            return BoundedBatchResult(command, BatchMechanismOutcome.ACCEPTED, emptyMap())
        }

        val requestStartedMs = monotonicNowMs()
        // Request marks go straight to the tracker, outside evidenceCommit, stamped before the
        // transaction starts.
        pids.forEach { truthTracker?.recordRequested(it.command, requestStartedMs) }

        val raw = try {
            transport.transact(command)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // A failed transaction marks every PID TIMEOUT directly, bypassing evidenceCommit, and
            // returns the error in the result instead of throwing it.
            val completedAtMs = monotonicNowMs()
            pids.forEach { pid ->
                truthTracker?.recordTerminal(
                    pid.command,
                    SaeOutcome.TIMEOUT,
                    rawResponseSeen = false,
                    completedAtMs = completedAtMs
                )
            }
            return BoundedBatchResult(
                command = command,
                mechanism = BatchMechanismOutcome.TRANSPORT_FAILURE,
                members = emptyMap(),
                transportFailure = error
            )
        }
        val completedAtMs = monotonicNowMs()
        // Clamped to zero so an injected clock that steps backwards cannot yield a negative
        // latency.
        val measuredLatencyMs = (completedAtMs - requestStartedMs).coerceAtLeast(0)

        val upper = raw.uppercase(Locale.US)
        // Any question mark in the reply rejects the whole chunk and offers every PID as a
        // fallback candidate. Members stay empty, so recordBoundedTruth gives each PID the SAE
        // parser's outcome for the whole reply.
        if ("?" in upper) {
            return BoundedBatchResult(
                command = command,
                mechanism = BatchMechanismOutcome.REJECTED,
                members = emptyMap(),
                fallbackCandidates = pids.map { it.pidCommand },
                rawResponse = raw,
                transactionLatencyMs = measuredLatencyMs
            ).also { result ->
                recordBoundedTruth(result, pids, truthTracker, completedAtMs, evidenceCommit)
            }
        }
        if (ElmFrameParser.isNoData(raw)) {
            // With several PIDs, NO DATA cannot be pinned on one member, so the chunk is rejected
            // for single-PID retries; a lone PID takes it as a definitive answer.
            if (pids.size > 1) {
                return BoundedBatchResult(
                    command = command,
                    mechanism = BatchMechanismOutcome.REJECTED,
                    members = emptyMap(),
                    fallbackCandidates = pids.map { it.pidCommand },
                    rawResponse = raw,
                    transactionLatencyMs = measuredLatencyMs
                ).also { result ->
                    recordBoundedTruth(result, pids, truthTracker, completedAtMs, evidenceCommit)
                }
            }
            return BoundedBatchResult(
                command = command,
                mechanism = BatchMechanismOutcome.ACCEPTED,
                members = pids.associate { it.pidCommand to BatchMemberOutcome.DefinitiveNoData },
                rawResponse = raw,
                transactionLatencyMs = measuredLatencyMs
            ).also { result ->
                recordBoundedTruth(result, pids, truthTracker, completedAtMs, evidenceCommit)
            }
        }

        // The per-PID data lengths let the parser split one reply that carries several PIDs; the
        // result is keyed by PID number.
        val responses = ElmFrameParser.mode01Payloads(raw, pids.associate { it.pid to it.dataLength })
        // No parsed payload at all gives MALFORMED, and unlike REJECTED no fallback candidates are
        // offered.
        if (responses.isEmpty()) {
            return BoundedBatchResult(
                command = command,
                mechanism = BatchMechanismOutcome.MALFORMED,
                members = emptyMap(),
                rawResponse = raw,
                transactionLatencyMs = measuredLatencyMs
            ).also { result ->
                recordBoundedTruth(result, pids, truthTracker, completedAtMs, evidenceCommit)
            }
        }

        val memberOutcomes = pids.associate { pid ->
            val payload = responses[pid.pid]
            // A PID absent from the parsed reply is Missing; a payload that decodeDisplay returns
            // null for becomes ParseFailure.
            val outcome = when {
                payload == null -> BatchMemberOutcome.Missing
                else -> pid.decodeDisplay(payload)?.let { BatchMemberOutcome.Value(it) }
                    ?: BatchMemberOutcome.ParseFailure
            }
            pid.pidCommand to outcome
        }
        return BoundedBatchResult(
            command = command,
            mechanism = BatchMechanismOutcome.ACCEPTED,
            members = memberOutcomes,
            rawResponse = raw,
            transactionLatencyMs = measuredLatencyMs
        ).also { result ->
            recordBoundedTruth(result, pids, truthTracker, completedAtMs, evidenceCommit)
        }
    }

    private fun recordBoundedTruth(
        result: BoundedBatchResult,
        pids: List<CatalogPid>,
        truthTracker: PidPollTruthTracker?,
        completedAtMs: Long,
        evidenceCommit: Mode01EvidenceCommit
    ) {
        if (truthTracker == null) return
        // The whole-reply SAE outcome is used only for PIDs with no member outcome, which happens
        // when a REJECTED or MALFORMED result left members empty.
        val rawSae = result.rawResponse?.let { raw ->
            val byIdentifier = pids.associate { it.pid to it.dataLength }
            SaeServiceParser.parseMode01Batch(raw, byIdentifier).semanticOutcome
        }
        pids.forEach { pid ->
            when (val member = result.members[pid.pidCommand]) {
                is BatchMemberOutcome.Value -> {
                    // The display string must also parse as a number: a decoded but non-numeric
                    // display is recorded as PARSER_REJECTED. Numeric values carry source
                    // "MODE_01" with no ECU, because this path keeps no payload record.
                    val parsed = member.display.toDoubleOrNull()
                    if (parsed == null) {
                        evidenceCommit.record {
                            truthTracker.recordTerminal(
                                pid.command,
                                SaeOutcome.PARSER_REJECTED,
                                rawResponseSeen = true,
                                completedAtMs = completedAtMs
                            )
                        }
                    } else {
                        evidenceCommit.record {
                            truthTracker.recordSemanticPositive(
                                pid.command,
                                parsed,
                                pid.unit,
                                "MODE_01",
                                completedAtMs
                            )
                        }
                    }
                }

                // A single-PID NO DATA member is recorded as UNSUPPORTED_RESPONSE.
                BatchMemberOutcome.DefinitiveNoData -> evidenceCommit.record {
                    truthTracker.recordTerminal(
                        pid.command,
                        SaeOutcome.UNSUPPORTED_RESPONSE,
                        rawResponseSeen = true,
                        completedAtMs = completedAtMs
                    )
                }

                BatchMemberOutcome.ParseFailure -> evidenceCommit.record {
                    truthTracker.recordTerminal(
                        pid.command,
                        SaeOutcome.PARSER_REJECTED,
                        rawResponseSeen = true,
                        completedAtMs = completedAtMs
                    )
                }

                // Missing members count as empty; members without an outcome
                // fall back to the SAE outcome of the whole command.
                BatchMemberOutcome.Missing, null -> evidenceCommit.record {
                    truthTracker.recordTerminal(
                        pid.command,
                        if (member == BatchMemberOutcome.Missing) {
                            SaeOutcome.VALID_EMPTY
                        } else {
                            rawSae ?: SaeOutcome.OUTCOME_UNKNOWN
                        },
                        rawResponseSeen = true,
                        completedAtMs = completedAtMs
                    )
                }
            }
        }
    }

    /**
     * Uses every default: batching, no knowledge, no tracker and the default cadence budget. It
     * returns only the display map.
     */
    fun readDisplayValues(
        transport: ObdTransport,
        pids: List<CatalogPid>
    ): Map<String, String> =
        readDisplayValuesWithDiagnostics(transport, pids).values

    fun readDisplayValuesWithDiagnostics(
        transport: ObdTransport,
        pids: List<CatalogPid>,
        singlePidOnly: Boolean = false,
        pidKnowledge: SaePidKnowledge? = null,
        deliberateProbePids: Set<Int> = emptySet(),
        cycleStartMs: Long = System.nanoTime() / 1_000_000L,
        cadenceBudgetMs: Long = 1_000,
        truthTracker: PidPollTruthTracker? = null,
        monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
        evidenceCommit: Mode01EvidenceCommit = Mode01EvidenceCommit.immediate()
    ): ReadResult {
        // A PID is read only when it is verified for production and, if knowledge is supplied,
        // when shouldPoll allows it; without knowledge every verified PID is eligible.
        val eligiblePids = pids.filter { pid ->
            pid.isVerifiedForProduction()
                && (pidKnowledge?.shouldPoll(pid.pid) ?: true)
        }
        val pollPlan = SaePollScheduler.plan(
            visibleSignals = eligiblePids.map { it.pid },
            maxQueueDepth = MaxPidsPerRequest,
            cycleStartMs = cycleStartMs,
            cadenceBudgetMs = cadenceBudgetMs
        )
        val catalogByPid = eligiblePids.associateBy { it.pid }
        // Only PIDs the plan lists in roundRobinOrder are read, in that order; an identifier that
        // is not among the eligible PIDs is skipped.
        val selectedPids = pollPlan.roundRobinOrder.mapNotNull(catalogByPid::get)
        if (selectedPids.isEmpty()) {
            // Nothing selected means no transaction and no exchanges, but the result still carries
            // the plan.
            return ReadResult(emptyMap(), emptyList(), pollPlan = pollPlan)
        }
        val diagnostics = mutableMapOf<String, String>()
        val exchanges = mutableListOf<BatchExchange>()
        val saeResults = mutableListOf<SaeServiceResult>()
        val selectedSources = mutableMapOf<String, String?>()
        if (singlePidOnly) {
            readSinglePids(
                transport,
                selectedPids,
                diagnostics,
                exchanges,
                saeResults,
                pidKnowledge,
                deliberateProbePids,
                truthTracker,
                monotonicNowMs,
                selectedSources,
                evidenceCommit
            )
            // usedSinglePidFallback stays false here even though every PID went alone; it marks
            // only batches that had to be retried.
            return ReadResult(diagnostics, exchanges, diagnostics, false, saeResults, pollPlan, selectedSources, evidenceCommit)
        }

        var usedFallback = false
        // Chunks keep the plan's order, e.g. 14 PIDs become requests of 6, 6 and 2.
        selectedPids.chunked(MaxPidsPerRequest).forEach { chunk ->
            val command = commandFor(chunk)
            val requestStartedMs = monotonicNowMs()
            chunk.forEach { pid ->
                truthTracker?.recordRequested(pid.command, requestStartedMs)
                // Knowledge request marks, like tracker marks, are written directly rather than
                // through evidenceCommit.
                pidKnowledge?.recordRequest(
                    pid = pid.pid,
                    sourceEcu = pidKnowledge.soleAdvertisedSource(pid.pid),
                    deliberateProbe = deliberateProbePids.contains(pid.pid)
                )
            }
            // Latency is timed with System.nanoTime directly, separate from the injected clock
            // used for tracker timestamps.
            val startedAtMs = System.nanoTime() / 1_000_000L
            val raw = try {
                transport.transact(command)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                val completedAtMs = monotonicNowMs()
                chunk.forEach { pid ->
                    truthTracker?.recordTerminal(
                        pid.command,
                        SaeOutcome.TIMEOUT,
                        rawResponseSeen = false,
                        completedAtMs = completedAtMs
                    )
                    pidKnowledge?.observeTimeout(
                        pid = pid.pid,
                        sourceEcu = pidKnowledge.soleAdvertisedSource(pid.pid),
                        deliberateProbe = deliberateProbePids.contains(pid.pid)
                    )
                }
                // Unlike readBatchChunk, a failure here is rethrown, so the whole read aborts and
                // no ReadResult is returned for chunks already read.
                throw error
            }
            val latency = (System.nanoTime() / 1_000_000L - startedAtMs).coerceAtLeast(0)
            val byIdentifier = chunk.associate { it.pid to it.dataLength }
            // Two parsers read the same reply: the ElmFrameParser payloads only decide whether to
            // fall back, while values come from the SaeServiceParser records.
            val responses = ElmFrameParser.mode01Payloads(raw, byIdentifier)
            val acceptedByIdentifier = linkedMapOf<Int, SaePayloadRecord>()
            val batchResult = SaeServiceParser.parseMode01Batch(raw, byIdentifier)
            saeResults += batchResult
            // Each PID keeps at most one payload, chosen by preferredPayloadRecord from the
            // records the knowledge accepts.
            chunk.forEach { pid ->
                preferredPayloadRecord(
                    observeKnowledgeRecords(
                        pid.pid,
                        batchResult,
                        pidKnowledge,
                        deliberateProbePids.contains(pid.pid),
                        evidenceCommit = evidenceCommit
                    )
                )?.let { acceptedByIdentifier[pid.pid] = it }
            }

            val values = linkedMapOf<String, String>()
            chunk.forEach { pid ->
                val payloadRecord = acceptedByIdentifier[pid.pid]
                val displayValue = payloadRecord?.data?.let(pid::decodeDisplay)
                // A value counts only when an accepted record exists and decodes; its ECU is then
                // remembered for selectedSourceByCommand.
                if (payloadRecord != null && displayValue != null) {
                    values[pid.command] = displayValue
                    selectedSources[pid.command] = payloadRecord.sourceEcu
                }
                // Truth is recorded for every chunk member, decoded or not, and each gets its own
                // completion timestamp.
                recordParsedTruth(
                    pid,
                    batchResult,
                    payloadRecord,
                    truthTracker,
                    monotonicNowMs(),
                    evidenceCommit
                )
            }
            val decodedCommands = values.keys
            // For example, a chunk of four that decoded three gives batchComplete false.
            val resolvedAll = decodedCommands.size == chunk.size
            exchanges += BatchExchange(
                command = command,
                rawResponse = raw,
                transactionLatencyMs = latency,
                requestedCommands = chunk.mapTo(linkedSetOf()) { it.command },
                decodedCommands = decodedCommands,
                batchComplete = resolvedAll
            )
            // By this point the batch attempt has already recorded truth and knowledge for these
            // PIDs, and its exchange stays in the list ahead of the single-PID ones. Its values
            // are not copied to diagnostics.
            if (responses.isEmpty()) {
                // No frame could be parsed from the batch; ask for each PID on its own.
                readSinglePids(
                    transport,
                    chunk,
                    diagnostics,
                    exchanges,
                    saeResults,
                    pidKnowledge,
                    deliberateProbePids,
                    truthTracker,
                    monotonicNowMs,
                    selectedSources,
                    evidenceCommit
                )
                usedFallback = true
            } else {
                // Only batches that yielded parsed payloads contribute their decoded values
                // directly.
                diagnostics.putAll(values)
            }
        }

        return ReadResult(diagnostics, exchanges, diagnostics, usedFallback, saeResults, pollPlan, selectedSources, evidenceCommit)
    }

    /**
     * Sends each PID as its own command in turn and appends the results to the caller's maps and
     * lists, so batch and fallback reads share one ReadResult. A transport error is rethrown and
     * skips the remaining PIDs.
     */
    private fun readSinglePids(
        transport: ObdTransport,
        pids: List<CatalogPid>,
        diagnostics: MutableMap<String, String>,
        exchanges: MutableList<BatchExchange>,
        saeResults: MutableList<SaeServiceResult>,
        pidKnowledge: SaePidKnowledge?,
        deliberateProbePids: Set<Int>,
        truthTracker: PidPollTruthTracker?,
        monotonicNowMs: () -> Long,
        selectedSources: MutableMap<String, String?>,
        evidenceCommit: Mode01EvidenceCommit
    ) {
        for (pid in pids) {
            val command = pid.command
            val deliberateProbe = deliberateProbePids.contains(pid.pid)
            val requestStartedMs = monotonicNowMs()
            truthTracker?.recordRequested(command, requestStartedMs)
            pidKnowledge?.recordRequest(
                pid = pid.pid,
                sourceEcu = pidKnowledge.soleAdvertisedSource(pid.pid),
                deliberateProbe = deliberateProbe
            )
            val start = System.nanoTime() / 1_000_000L
            val raw = try {
                transport.transact(command)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                truthTracker?.recordTerminal(
                    pid.command,
                    SaeOutcome.TIMEOUT,
                    rawResponseSeen = false,
                    completedAtMs = monotonicNowMs()
                )
                pidKnowledge?.observeTimeout(
                    pid = pid.pid,
                    sourceEcu = pidKnowledge.soleAdvertisedSource(pid.pid),
                    deliberateProbe = deliberateProbe
                )
                throw error
            }
            val latency = (System.nanoTime() / 1_000_000L - start).coerceAtLeast(0)
            // The single-entry length map limits parsing to this PID.
            val batchResult = SaeServiceParser.parseMode01Batch(raw, mapOf(pid.pid to pid.dataLength))
            saeResults += batchResult
            // confirmedNoData is true because a NO DATA reply to a lone request can only concern
            // this PID, unlike a reply to a batch.
            val acceptedPayload = preferredPayloadRecord(
                observeKnowledgeRecords(
                    pid = pid.pid,
                    result = batchResult,
                    knowledge = pidKnowledge,
                    deliberateProbe = deliberateProbe,
                    confirmedNoData = true,
                    evidenceCommit = evidenceCommit
                )
            )
            val value = acceptedPayload?.data?.let(pid::decodeDisplay)
            recordParsedTruth(
                pid,
                batchResult,
                acceptedPayload,
                truthTracker,
                monotonicNowMs(),
                evidenceCommit
            )
            // A lone NO DATA reply still marks the exchange complete, since it is a definitive
            // answer even though nothing decoded.
            exchanges += BatchExchange(
                command,
                raw,
                latency,
                setOf(command),
                if (value == null) emptySet() else setOf(command),
                value != null || ElmFrameParser.isNoData(raw)
            )
            if (value != null && acceptedPayload != null) {
                diagnostics[pid.command] = value
                selectedSources[pid.command] = acceptedPayload.sourceEcu
            }
        }
    }

    /**
     * Turns one PID's parse into a single tracker entry. A decoded value is positive, and a
     * payload matching one of the PID's sentinel hex strings is VALID_EMPTY. Otherwise the outcome
     * is derived from the whole result.
     */
    private fun recordParsedTruth(
        pid: CatalogPid,
        result: SaeServiceResult,
        acceptedPayload: SaePayloadRecord?,
        truthTracker: PidPollTruthTracker?,
        completedAtMs: Long,
        evidenceCommit: Mode01EvidenceCommit
    ) {
        if (truthTracker == null) return
        val semanticValue = acceptedPayload?.data?.let(pid::decodeValue)
        if (semanticValue != null) {
            // The source names the answering ECU when the record has one, e.g. "MODE_01:7E8".
            val source = acceptedPayload?.sourceEcu?.let { "MODE_01:$it" } ?: "MODE_01"
            evidenceCommit.record {
                truthTracker.recordSemanticPositive(pid.command, semanticValue, pid.unit, source, completedAtMs)
            }
            return
        }
        // Bytes are joined as uppercase hex pairs, e.g. 0x0A and 0xFF give "0AFF", for comparison
        // with sentinelHex.
        val rawPayload = acceptedPayload?.data?.joinToString("") { "%02X".format(it) }
        if (rawPayload != null && rawPayload in pid.sentinelHex) {
            evidenceCommit.record {
                truthTracker.recordTerminal(
                    pid.command, SaeOutcome.VALID_EMPTY, rawResponseSeen = true, completedAtMs = completedAtMs
                )
            }
            return
        }
        // A POSITIVE reply is PARSER_REJECTED when it holds a record for this PID but gave no
        // accepted, decodable payload, for example because every record came from a source the
        // knowledge rejected. A POSITIVE reply without such a record is VALID_EMPTY, and any other
        // outcome passes through unchanged.
        val outcome = if (
            result.semanticOutcome == SaeOutcome.POSITIVE &&
            result.payloadRecords.any { it.identifier == pid.pid }
        ) {
            SaeOutcome.PARSER_REJECTED
        } else if (result.semanticOutcome == SaeOutcome.POSITIVE) {
            SaeOutcome.VALID_EMPTY
        } else {
            result.semanticOutcome
        }
        evidenceCommit.record {
            truthTracker.recordTerminal(
                pid.command, outcome, rawResponseSeen = true, completedAtMs = completedAtMs
            )
        }
    }

    /**
     * True when at least one payload for pid is accepted, or, when knowledge is null, when any
     * payload for pid exists. Evidence goes through an immediate commit, and NO DATA counts as
     * unconfirmed.
     */
    internal fun observeKnowledge(
        pid: Int,
        result: SaeServiceResult,
        knowledge: SaePidKnowledge?,
        deliberateProbe: Boolean
    ): Boolean = observeKnowledgeRecords(pid, result, knowledge, deliberateProbe).isNotEmpty()

    /**
     * Records the outcome in [knowledge] and returns only the payloads for
     * [pid] whose source ECU is accepted.
     */
    internal fun observeKnowledgeRecords(
        pid: Int,
        result: SaeServiceResult,
        knowledge: SaePidKnowledge?,
        deliberateProbe: Boolean,
        confirmedNoData: Boolean = false,
        evidenceCommit: Mode01EvidenceCommit = Mode01EvidenceCommit.immediate()
    ): List<SaePayloadRecord> = when (result.semanticOutcome) {
        SaeOutcome.POSITIVE,
        SaeOutcome.VALID_EMPTY -> {
            // With no knowledge, every record for the PID is returned and nothing is recorded.
            val records = result.payloadRecords.filter { it.identifier == pid }
            if (knowledge == null) {
                records
            } else {
                val (accepted, rejected) = records.partition { record ->
                    knowledge.acceptsSource(pid, record.sourceEcu, deliberateProbe)
                }
                if (accepted.isNotEmpty()) {
                    // Sources are de-duplicated in first-seen order, and records without a source
                    // ECU are left out of the set.
                    val acceptedSources = accepted.mapNotNullTo(linkedSetOf()) { it.sourceEcu }
                    evidenceCommit.record {
                        knowledge.observePositive(pid, deliberateProbe, acceptedSources)
                    }
                }
                if (rejected.isNotEmpty()) {
                    evidenceCommit.record {
                        knowledge.observeRejected(pid, rejected)
                    }
                }
                accepted
            }
        }
        SaeOutcome.UNSUPPORTED_RESPONSE -> {
            knowledge?.let {
                // The advertised source is looked up now, outside the record block, so the value
                // captured is the one known at observation time even if the commit runs later.
                val expectedSource = it.soleAdvertisedSource(pid)
                evidenceCommit.record {
                    it.observeNoData(pid, expectedSource, confirmedNoData, deliberateProbe)
                }
            }
            emptyList()
        }
        // Timeouts and transport loss are observed; any other outcome records nothing and yields
        // no payloads.
        SaeOutcome.TIMEOUT,
        SaeOutcome.TRANSPORT_LOSS -> {
            knowledge?.let {
                val expectedSource = it.soleAdvertisedSource(pid)
                evidenceCommit.record {
                    it.observeTimeout(pid, expectedSource, deliberateProbe)
                }
            }
            emptyList()
        }
        else -> emptyList()
    }

    /**
     * Picks source 7E8 first, then the lowest source ECU read as hex, with missing or non-hex
     * sources last. For example, 7EA and 7E9 give 7E9, ties keep the earlier record, and an empty
     * list gives null.
     */
    internal fun preferredPayloadRecord(
        records: List<SaePayloadRecord>
    ): SaePayloadRecord? = records.minWithOrNull(
        compareBy<SaePayloadRecord> { if (it.sourceEcu == "7E8") 0 else 1 }
            .thenBy { it.sourceEcu?.toUIntOrNull(16) ?: UInt.MAX_VALUE }
    )
}
