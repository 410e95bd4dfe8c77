package zenvolor.telemetry

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.text.Charsets
import kotlin.text.Regex

class TelemetryClient(
    private val store: TelemetryStateStore,
    private val registry: CollectorRegistry,
    private val appVersionCode: Int,
    private val now: () -> Instant = Instant::now,
) {
    /** Atomically validates and enqueues one whole chunk; returns its chunk id. */
    @Synchronized
    fun queueTimedChunk(
        sessionId: String,
        sequence: Int,
        observations: List<TimedEvent>,
        priorDigest: String?,
        finalChunk: Boolean,
        vehicleInstanceId: String? = null,
        adapterInstanceId: String? = null,
    ): String {
        // A single snapshot of the state is read here, and every check below uses it. The store is
        // written only once, at the end, so any failed require leaves the stored state unchanged.
        val state = state()
        require(state.installationId != null)
        require(state.localNormalOptIn && state.normalAuthorized && state.collectionEnabled && !state.localWithdrawal)
        // A missing policy expiry counts as expired, because the comparison with true fails on
        // null.
        require(state.policyExpiresAt?.let { Instant.parse(it).isAfter(now()) } == true)
        require(TelemetryWire.uuid4(sessionId) && sequence >= 0)
        require(observations.isNotEmpty() && observations.size <= 64)
        // The last elapsed time must stay below Long.MAX_VALUE because end_elapsed_ms is written
        // as last + 1, which would overflow.
        require(observations.first().elapsedMs >= 0 && observations.last().elapsedMs < Long.MAX_VALUE)
        require(observations.zipWithNext().all { it.first.elapsedMs <= it.second.elapsedMs })
        // The first chunk of a session (sequence 0) has no predecessor. Every later chunk must
        // carry its predecessor's 64-hex SHA-256 digest, which chains the chunks.
        require((sequence == 0) == (priorDigest == null))
        require(priorDigest == null || priorDigest.matches(Regex("[0-9a-f]{64}")))
        val collectorIds = observations.map { it.event.collectorId }.toSet()
        require(collectorIds.none { it in state.disabledCollectors })
        val boundVehicles = observations
            .mapNotNull { (it.event as? LowVolumeEvent.VehicleAssertion)?.vehicleInstanceId }
            .toSet()
        val boundAdapters = observations
            .mapNotNull { (it.event as? LowVolumeEvent.Adapter)?.adapterInstanceId }
            .toSet()
        // The upload body holds one vehicle id and one adapter id, so a chunk may bind at most one
        // of each.
        require(boundVehicles.size <= 1 && boundAdapters.size <= 1)
        require(vehicleInstanceId == null || TelemetryWire.uuid4(vehicleInstanceId))
        require(adapterInstanceId == null || TelemetryWire.uuid4(adapterInstanceId))
        require(boundVehicles.isEmpty() || vehicleInstanceId == null ||
            boundVehicles.single() == vehicleInstanceId)
        require(boundAdapters.isEmpty() || adapterInstanceId == null ||
            boundAdapters.single() == adapterInstanceId)
        observations.forEach { observation ->
            val event = observation.event
            require(registry.allows(event.collectorId, event.collectorVersion))
            when (event) {
                is LowVolumeEvent.Environment -> require(event.appVersionCode > 0 &&
                    event.appVersionName.matches(Regex("""[0-9]{1,4}\.[0-9]{1,4}(?:\.[0-9]{1,4})?\.[0-9]{1,9}""")) &&
                    event.androidApiLevel in 21..100 &&
                    event.abi in setOf("arm64_v8a", "armeabi_v7a", "x86_64", "x86", "other") &&
                    event.deviceClass in setOf("phone", "tablet", "other") &&
                    (event.memoryClassMb == null || event.memoryClassMb in 16..65536))
                is LowVolumeEvent.VehicleAssertion -> require(
                    TelemetryWire.uuid4(event.vehicleInstanceId) &&
                    registry.attribute(event.attributeId, event.registryValueId) &&
                    event.source in setOf("user_confirmed", "decoder_interpreted") &&
                    event.confidence.isFinite() && event.confidence in 0.0..1.0 &&
                        event.revision in 1..65535
                )
                is LowVolumeEvent.Adapter -> require(
                    TelemetryWire.uuid4(event.adapterInstanceId) &&
                    event.transport in setOf("bluetooth_classic", "bluetooth_le", "usb", "wifi_local") &&
                    registry.contextId("protocol_id", 1) &&
                    (event.firmwareFamilyId == null || registry.contextId("firmware_family_id", event.firmwareFamilyId)) &&
                    event.capabilityIds.all { registry.contextId("capability_ids", it.toInt()) }
                )
                is LowVolumeEvent.ConnectionHealth -> require(
                    event.phase in setOf("discover", "connect", "negotiate", "poll", "disconnect") &&
                    event.status in setOf("started", "succeeded", "failed", "degraded", "ended") &&
                    event.transport in setOf("bluetooth_classic", "bluetooth_le", "usb", "wifi_local") &&
                    event.durationMs >= 0 && event.retryCount in 0..1000000 && event.dropCount in 0..1000000 &&
                    registry.contextId("protocol_id", event.protocolId) &&
                    (event.errorCodeId == null || registry.contextId("error_code_id", event.errorCodeId))
                )
                is LowVolumeEvent.Module -> require(
                    TelemetryWire.uuid4(event.moduleId) &&
                    registry.contextId("protocol_id", event.protocolId) &&
                    registry.contextId("address_class_id", event.addressClassId) &&
                    (event.moduleRoleId == null || registry.contextId("module_role_id", event.moduleRoleId)) &&
                    event.capabilityIds.all { registry.contextId("capability_ids", it.toInt()) } &&
                    event.responseStatus in setOf("present", "absent", "timeout", "error", "attempted", "unsupported")
                )
                is LowVolumeEvent.DtcScan -> require(
                    TelemetryWire.uuid4(event.moduleId) &&
                    event.mode in setOf("stored", "pending", "permanent") &&
                    event.status in setOf("complete", "partial", "timeout", "failed", "started", "unsupported") &&
                    (event.code == null || event.code.matches(Regex("[PBCU][0-3][0-9A-F]{3}")))
                )
                is LowVolumeEvent.Service -> require(
                    TelemetryWire.uuid4(event.moduleId) &&
                    registry.contextId("operation_id", event.operationId) &&
                    event.state in setOf("requested", "started", "completed") &&
                    event.result in setOf("success", "failure", "timeout", "unsupported", "unknown") &&
                    event.durationMs >= 0
                )
                is LowVolumeEvent.RepairAction -> require(
                    registry.version >= 6 && registry.contextId("component_id", event.componentId) &&
                    registry.contextId("action_id", event.actionId) &&
                    vehicleInstanceId != null &&
                    "repair_outcome" !in state.disabledCollectors
                )
                is LowVolumeEvent.Signal -> require(
                    TelemetryWire.uuid4(event.moduleId) && event.sampleIndex >= 0 && event.sampleAgeMs >= 0 &&
                    0 <= event.pollStartElapsedMs &&
                    event.pollStartElapsedMs <= event.pollEndElapsedMs && event.pollEndElapsedMs <= observation.elapsedMs &&
                    event.quality in setOf("valid", "no_data", "timeout", "decode_error") &&
                    if (event.quality == "valid") {
                        // A valid reading needs a finite value and a unit. Every other quality
                        // must carry neither.
                        event.normalizedValue?.isFinite() == true && event.unitId != null &&
                            registry.signal(
                                event.signalId, 1, event.unitId, event.protocolId,
                                event.addressClassId,
                            )
                    } else event.normalizedValue == null && event.unitId == null &&
                        registry.signalKnown(
                            event.signalId, 1, event.protocolId, event.addressClassId,
                        )
                )
                is LowVolumeEvent.Gap -> require(
                    0 <= event.startElapsedMs && event.startElapsedMs <= event.endElapsedMs &&
                    event.endElapsedMs <= observation.elapsedMs &&
                    event.droppedSamples in 1..1000000 &&
                    event.reason in setOf(
                        "collector_backpressure", "disconnect", "client_restart", "poll_timeout",
                    )
                )
                is LowVolumeEvent.InternalError -> require(
                    registry.contextId("error_code_id", event.errorCodeId) &&
                    registry.contextId("component_id", event.componentId) &&
                    registry.contextId("lifecycle_phase_id", event.lifecyclePhaseId) &&
                    (event.exceptionClassId == null || registry.contextId("exception_class_id", event.exceptionClassId)) &&
                    event.stackSymbolIds.size <= 8 &&
                    event.stackSymbolIds.all { registry.contextId("stack_symbol_ids", it.toInt()) } &&
                    event.severity in setOf("warning", "error", "fatal") &&
                    event.crash == (event.severity == "fatal") &&
                    event.occurrenceCount in 1..1000000 && event.loggerDropCount in 0..1000000 &&
                    event.queueEvictedChunkCount in 0..32 &&
                    (event.occurrenceElapsedMs == null || event.occurrenceElapsedMs in 0..Long.MAX_VALUE) &&
                    (event.appVersionCodeAtOccurrence == null || event.appVersionCodeAtOccurrence in 1..Int.MAX_VALUE)
                )
            }
        }
        // The chunk priority is 0 without InternalError events, 1 if it has any error, and 2 if
        // any error is a crash. Only priorities above 0 may evict queued chunks.
        val guaranteedPriority = observations
            .filter { it.event is LowVolumeEvent.InternalError }
            .maxOfOrNull { observation ->
                val error = observation.event as LowVolumeEvent.InternalError
                if (error.crash) 2 else 1
            } ?: 0

        val chunkId = TelemetryWire.id()
        val eventElements = observations.map { observation ->
            buildJsonObject {
                val event = observation.event
                put("event_id", observation.eventId ?: TelemetryWire.id())
                put("elapsed_ms", observation.elapsedMs)
                put("collector_id", event.collectorId)
                put("provenance", buildJsonObject {
                    put("source_kind", event.sourceKind)
                    put("collector_version", event.collectorVersion)
                    put("decoder_version", 1)
                    put("registry_version", registry.version)
                    put("confidence_basis", event.confidenceBasis)
                })
                put("data", event.data())
            }
        }
        val eventsArray = JsonArray(eventElements)
        val chunk = buildJsonObject {
            put("session_id", sessionId)
            put("chunk_sequence", sequence)
            put("chunk_id", chunkId)
            put("start_elapsed_ms", observations.first().elapsedMs)
            // The end time is exclusive. For example, observations at 100..250 ms give 100..251.
            put("end_elapsed_ms", observations.last().elapsedMs + 1)
            // The digest covers the canonical form of the events array, not the body text. The
            // same events therefore hash the same regardless of key order or whitespace.
            put("payload_digest", TelemetryWire.sha256(
                TelemetryWire.canonical(eventsArray).toByteArray(Charsets.UTF_8),
            ))
            put("prior_chunk_digest", priorDigest)
            put("final_chunk", finalChunk)
            // Only the final chunk declares the last sequence, and that value equals its own
            // sequence.
            if (finalChunk) put("expected_last_sequence", sequence)
            put("events", eventsArray)
        }
        val body = buildJsonObject {
            put("schema_version", 1)
            // The upload id reuses the chunk id, so retries of this body share one id.
            put("client_upload_id", chunkId)
            put("installation_id", state.installationId)
            val vehicle = boundVehicles.singleOrNull() ?: vehicleInstanceId
            vehicle?.let { put("vehicle_instance_id", it) }
            val adapter = boundAdapters.singleOrNull() ?: adapterInstanceId
            adapter?.let { put("adapter_instance_id", it) }
            put("app_version_code", appVersionCode)
            put("consent_text_version", requireNotNull(state.consentTextVersion))
            put("chunk", chunk)
        }
        val wire = body.toString().toByteArray(Charsets.UTF_8)
        // The exact outgoing bytes are parsed back and checked as a tree before they are sized and
        // queued.
        TelemetryWire.validateTree(TelemetryWire.json.parseToJsonElement(String(wire, Charsets.UTF_8)))
        // A single body may be at most 16 MiB, which is 16777216 bytes.
        require(wire.size <= 16777216)
        var queue = state.pending.toMutableList()
        var evicted = 0
        fun bytes(value: List<QueuedChunk>) = value.sumOf { it.body().size.toLong() }
        // Error chunks may evict queued chunks of lower priority to make room.
        while ((queue.size >= 32 ||
                bytes(queue) + wire.size > 2097152L) && guaranteedPriority > 0
        ) {
            val candidate = queue.indexOfFirst { it.priority < guaranteedPriority }
            if (candidate < 0) break
            queue.removeAt(candidate)
            evicted++
        }
        // Priority-0 chunks never evict, and an error chunk may still not fit. Either case throws
        // here, before any eviction is stored.
        require(queue.size < 32 &&
            bytes(queue) + wire.size <= 2097152L)
        // A repair handle is kept only when the chunk holds exactly one RepairAction. That event
        // must carry an id, and a vehicle id was required at validation.
        val repair = observations.singleOrNull { it.event is LowVolumeEvent.RepairAction }?.let { accepted ->
            val event = accepted.event as LowVolumeEvent.RepairAction
            RepairSourceHandle(
                sessionId = sessionId,
                eventId = requireNotNull(accepted.eventId),
                vehicleInstanceId = requireNotNull(vehicleInstanceId),
                selectedEpisodeId = event.selectedEpisodeId,
                componentId = event.componentId, actionId = event.actionId,
                issueResult = event.issueResult, dtcReturnStatus = event.dtcReturnStatus,
            )
        }
        // The queued entry stores the body in base64 together with the SHA-256 of the raw bytes.
        queue.add(QueuedChunk(chunkId, TelemetryWire.b64(wire), TelemetryWire.sha256(wire),
            sessionId, sequence, collectorIds, guaranteedPriority))
        // Only the last 8 repair sources are kept. The evicted-chunk counter stops at 1,000,000.
        store.write(
            state.copy(
                pending = queue,
                repairSources = repair?.let {
                    (state.repairSources + it).takeLast(8)
                } ?: state.repairSources,
                queueEvictedCount = minOf(state.queueEvictedCount + evicted, 1_000_000),
            ),
        )
        return chunkId
    }
}
