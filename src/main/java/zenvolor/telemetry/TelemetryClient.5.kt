package zenvolor.telemetry

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TelemetryClient(private val registry: CollectorRegistry) {
    companion object

    @Synchronized
    fun lookupRepairEvidence(sessionIds: List<String>): RepairEvidence? {
        // This snapshot serves the input and opt-in checks. Session ids must number 1 to 20, be
        // distinct, be UUID v4 and appear in recentSessions.
        val state = state()
        val builtIn = registry.version >= 6
        // Local input is checked before anything is sent.
        if (!builtIn || sessionIds.isEmpty() || sessionIds.size > 20 || sessionIds.distinct().size != sessionIds.size ||
            sessionIds.any { !TelemetryWire.uuid4(it) || it !in state.recentSessions }
        ) return null
        // disabledCollectors is read through a fresh state() call after refreshConsent() has
        // returned true, not from the earlier snapshot.
        if (!state.localNormalOptIn || state.deletionStatusToken != null || !refreshConsent() || state().disabledCollectors.contains("repair_outcome")) return null
        // Any exception yields null for the whole result, with no partial evidence. This covers a
        // failed require, a missing installationId and malformed UUID or number text.
        return try {
            val requestId = TelemetryWire.id()
            // The same requestId goes into the body and into the signed request.
            val body = buildJsonObject { put("contract_version", 2); put("installation_id", requireNotNull(state().installationId)); put("request_id", requestId); put("session_ids", JsonArray(sessionIds.map { JsonPrimitive(it) })) }
                .toString().toByteArray()
            val response = signed("POST", "/api/v1/telemetry/repair-evidence/", body, requestId)
            val top = try { setOf("contract_version", "episodes", "repair_sources", "scans") } catch (_: Exception) { return null }
            val payload = obj(response, 200, top)
            require(payload.getValue("contract_version").jsonPrimitive.int == 2)
            val episodes = payload.getValue("episodes").jsonArray
            // Response size is capped at 32 episodes, 32 repair sources and 64 scans.
            require(episodes.size <= 32)
            val eligible = episodes.map { element ->
                val obj = element.jsonObject
                // Keys must match exactly, so one extra or missing field rejects the whole
                // response.
                require(obj.keys == setOf("episode_id", "session_id", "vehicle_instance_id", "trigger_type"))
                RepairEpisode(
                    obj.getValue("episode_id").jsonPrimitive.content,
                    obj.getValue("session_id").jsonPrimitive.content,
                    obj.getValue("vehicle_instance_id").jsonPrimitive.content,
                    obj.getValue("trigger_type").jsonPrimitive.content,
                ).also {
                    // Episode ids must be UUID version 5, and each session must be one that was
                    // requested.
                    require(UUID.fromString(it.episodeId).version() == 5 && it.sessionId in sessionIds && TelemetryWire.uuid4(it.vehicleInstanceId) && it.triggerType in setOf("dtc_appearance", "dtc_change", "dtc_return", "misfire_burst", "signal_abnormality", "module_scan_failure", "service_failure", "communication_degradation", "connection_degradation", "zenvolor_crash", "internal_error", "client_episode_marker"))
                }
            }
            val sources = payload.getValue("repair_sources").jsonArray
            require(sources.size <= 32)
            RepairEvidence(
                eligible,
                sources.map { element ->
                    val source = element.jsonObject
                    // The same exact-key rule applies to every repair source.
                    require(source.keys == setOf("session_id", "source_event_id", "artifact_id", "vehicle_instance_id", "elapsed_ms", "component_id", "action_id", "accepted_at"))
                    CanonicalRepairSource(
                        source.getValue("session_id").jsonPrimitive.content,
                        source.getValue("source_event_id").jsonPrimitive.content,
                        source.getValue("artifact_id").jsonPrimitive.content,
                        source.getValue("vehicle_instance_id").jsonPrimitive.content,
                        source.getValue("elapsed_ms").jsonPrimitive.long,
                        source.getValue("component_id").jsonPrimitive.int,
                        source.getValue("action_id").jsonPrimitive.int,
                        source.getValue("accepted_at").jsonPrimitive.content,
                    ).also {
                        require(it.sessionId in sessionIds && TelemetryWire.uuid4(it.sourceEventId) && TelemetryWire.uuid4(it.artifactId) && TelemetryWire.uuid4(it.vehicleInstanceId) && it.elapsedMs >= 0 && runCatching { Instant.parse(it.acceptedAt) }.isSuccess && registry.contextId("component_id", it.componentId) && registry.contextId("action_id", it.actionId))
                    }
                },
                payload.getValue("scans").jsonArray.also { require(it.size <= 64) }.map { element ->
                    val scan = element.jsonObject
                    require(scan.keys == setOf("session_id", "event_id", "vehicle_instance_id", "elapsed_ms", "module_id", "dtc_code", "observation", "accepted_at", "matching_episode_ids"))
                    RepairScanEvidence(
                        scan.getValue("session_id").jsonPrimitive.content,
                        scan.getValue("event_id").jsonPrimitive.content,
                        scan.getValue("vehicle_instance_id").jsonPrimitive.contentOrNull,
                        scan.getValue("module_id").jsonPrimitive.content,
                        scan.getValue("elapsed_ms").jsonPrimitive.long,
                        scan.getValue("dtc_code").jsonPrimitive.contentOrNull,
                        scan.getValue("observation").jsonPrimitive.content,
                        scan.getValue("accepted_at").jsonPrimitive.content,
                        scan.getValue("matching_episode_ids").jsonArray.also { ids -> require(ids.size <= 32) }.map { it.jsonPrimitive.content },
                    ).also {
                        // Each matching id is checked with runCatching, so malformed text counts
                        // as false rather than throwing. The DTC pattern accepts "P0301" but not
                        // lowercase hex such as "P03af". Each scan may list at most 32 matching
                        // episode ids.
                        require(
                            it.sessionId in sessionIds &&
                            TelemetryWire.uuid4(it.scanId) &&
                            (it.vehicleInstanceId == null || TelemetryWire.uuid4(it.vehicleInstanceId)) &&
                            TelemetryWire.uuid4(it.moduleId) &&
                            it.elapsedMs >= 0 &&
                            runCatching { Instant.parse(it.acceptedAt) }.isSuccess &&
                            it.matchingEpisodeIds.all { id -> runCatching { UUID.fromString(id).version() == 5 }.getOrDefault(false) } &&
                            (it.dtcCode == null || Regex("[PBCU][0-3][0-9A-F]{3}").matches(it.dtcCode)) &&
                            it.observation in setOf("present", "returned", "absent", "cleared")
                        )
                    }
                },
            )
        } catch (_: Exception) { null }
    }

    /**
     * Observations get consecutive elapsed values. A start of 1000 with three events gives 1000,
     * 1001 and 1002.
     */
    @Synchronized
    fun queueLowVolumeChunk(sessionId: String, sequence: Int, startElapsedMs: Long, observations: List<LowVolumeEvent>, priorDigest: String? = null, finalChunk: Boolean = true) = queueTimedChunk(sessionId, sequence, observations.mapIndexed { index, event -> TimedEvent(startElapsedMs + index, event) }, priorDigest, finalChunk, null, null)
}
