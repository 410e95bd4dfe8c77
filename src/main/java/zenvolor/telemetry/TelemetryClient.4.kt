package zenvolor.telemetry

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Queues synthetic environment chunks and repair-action events, and records them in local state.
 */
class TelemetryClient(
  private val store: TelemetryStateStore,
  private val registry: CollectorRegistry,
  private val appVersionCode: Int,
  private val now: () -> Instant,
) {
  companion object

  /**
   * State is read, checked and written under the instance lock, so concurrent calls cannot pass
   * the queue limits against the same snapshot.
   */
  @Synchronized
  fun queueSyntheticChunk(sessionId: String, sequence: Int, elapsedMs: Long, priorDigest: String?, finalChunk: Boolean): String {
    val current = state()
    // A missing policy expiry makes the check fail, and a malformed one throws from Instant.parse.
    require(
      current.normalAuthorized &&
        current.localNormalOptIn &&
        current.collectionEnabled &&
        !current.localWithdrawal &&
        current.installationId != null &&
        !current.disabledCollectors.contains("environment") &&
        current.policyExpiresAt?.let { Instant.parse(it).isAfter(now()) } == true,
    )
    // Keeping elapsedMs below Long.MAX_VALUE means the elapsedMs + 1 at end_elapsed_ms cannot
    // overflow.
    require(TelemetryWire.uuid4(sessionId) && sequence >= 0 && elapsedMs >= 0 && elapsedMs < Long.MAX_VALUE)
    // The first chunk (sequence 0) must have no prior digest, and every later chunk must carry
    // one, so each chunk links to the one before it.
    require((sequence == 0) == (priorDigest == null))
    require(priorDigest == null || Regex("[0-9a-f]{64}").matches(priorDigest))
    require(registry.allows("environment", 1))
    val chunkId = TelemetryWire.id()
    val event = buildJsonObject {
      put("event_id", TelemetryWire.id())
      put("elapsed_ms", elapsedMs)
      put("collector_id", "environment")
      put("provenance", buildJsonObject {
        put("source_kind", "app_state")
        put("collector_version", 1)
        put("decoder_version", 1)
        put("registry_version", 1)
        put("confidence_basis", "not_applicable")
      })
      put("data", buildJsonObject {
        put("app_version_code", appVersionCode)
        put("app_version_name", "1.0.1")
        put("android_api_level", 26)
        put("abi", "arm64_v8a")
        put("device_class", "phone")
      })
    }
    val events = JsonArray(listOf(event))
    val chunk = buildJsonObject {
      put("session_id", sessionId)
      put("chunk_sequence", sequence)
      put("chunk_id", chunkId)
      put("start_elapsed_ms", elapsedMs)
      put("end_elapsed_ms", elapsedMs + 1L)
      // This digest covers only the canonical form of the events array, while the queued digest
      // covers the whole body.
      put("payload_digest", TelemetryWire.sha256(TelemetryWire.canonical(events).toByteArray()))
      put("prior_chunk_digest", priorDigest)
      put("final_chunk", finalChunk)
      if (finalChunk) put("expected_last_sequence", sequence)
      put("events", events)
    }
    val body = buildJsonObject {
      put("schema_version", 1)
      put("client_upload_id", chunkId)
      put("installation_id", current.installationId)
      put("app_version_code", appVersionCode)
      put("consent_text_version", requireNotNull(current.consentTextVersion))
      put("chunk", chunk)
    }.toString().toByteArray()
    TelemetryWire.validateTree(TelemetryWire.json.parseToJsonElement(body.decodeToString()))
    require(body.size <= 16 * 1024 * 1024)
    val queuedSize = current.pending.size
    val queuedBytes = current.pending.sumOf { it.body().size.toLong() } + body.size
    // Limits include the new body: at most 31 chunks already queued (32 after this write) and 2
    // MiB in total.
    require(queuedSize < 32 && queuedBytes <= 2L * 1024L * 1024L)
    store.write(
      current.copy(
        pending = current.pending + QueuedChunk(
          chunkId = chunkId,
          bodyBase64 = TelemetryWire.b64(body),
          digest = TelemetryWire.sha256(body),
          sessionId = sessionId,
          sequence = sequence,
        ),
      ),
    )
    return chunkId
  }

  @Synchronized
  fun queueRepairAction(
    vehicleInstanceId: String,
    episodeId: String,
    componentId: Int,
    actionId: Int,
    issueResult: String = "unknown",
    dtcReturnStatus: String = "unknown",
    episodeSessionId: String? = null,
  ): RepairSourceHandle {
    // A malformed episodeId yields false instead of letting UUID.fromString throw.
    require(registry.version >= 6 && TelemetryWire.uuid4(vehicleInstanceId) && runCatching { UUID.fromString(episodeId).version() == 5 }.getOrDefault(false))
    require(
      registry.contextId("component_id", componentId) &&
        registry.contextId("action_id", actionId) &&
        issueResult in setOf("resolved", "improved", "unchanged", "unknown") &&
        dtcReturnStatus in setOf("returned", "did_not_return", "unknown") &&
        (
          episodeSessionId == null ||
            (TelemetryWire.uuid4(episodeSessionId) && state().recentSessions.contains(episodeSessionId))
          )
    )
    val eventId = TelemetryWire.id()
    val event = TimedEvent(
      0,
      LowVolumeEvent.RepairAction(componentId, actionId, episodeId, issueResult, dtcReturnStatus),
      TelemetryWire.id(),
    )
    queueTimedChunk(eventId, 0, listOf(event), finalChunk = true, sessionId = vehicleInstanceId)
    // Fails unless queueTimedChunk recorded a repair source for this event. The latest match wins.
    val handle = requireNotNull(state().repairSources.lastOrNull { it.sourceEventId == event.eventId })
      .copy(chatSessionId = episodeSessionId)
    val current = state()
    store.write(
      current.copy(
        repairSources = state().repairSources.map { if (it.sourceEventId == event.eventId) handle else it },
      ),
    )
    return handle
  }

}
