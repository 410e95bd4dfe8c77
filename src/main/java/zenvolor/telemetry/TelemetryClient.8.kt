package zenvolor.telemetry

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Queuing of support raw captures and repair feedback, and cancelling queued support
// raw uploads. Members used here but declared elsewhere in the class:
//   private fun state(): LocalState
class TelemetryClient(
    private val store: TelemetryStateStore,
    private val uploader: TelemetryUploader,
    private val registry: CollectorRegistry,
    private val now: () -> Instant = { Instant.now() },
    private val scanPace: ScanPace = ScanPace()
) {
    companion object

    @Synchronized
    @Throws(IOException::class)
    fun queueSupportRawExchange(
        authorizationId: String,
        sessionId: String,
        exchange: EnhancedRawCapture.Exchange,
        elapsedMs: Long,
        authorizationExpiresAt: Instant
    ): String {
        val s = state()
        // Rejects unless the authorization is still valid and expires no more than 15 minutes from
        // now; each check reads now() separately.
        require(s.installationId != null && s.deletionStatusToken == null &&
            TelemetryWire.uuid4(authorizationId) && TelemetryWire.uuid4(sessionId) &&
            authorizationExpiresAt > now() && authorizationExpiresAt <= now().plusSeconds(15 * 60) &&
            registry.contextId("reason_id", 1) &&
            registry.contextId("protocol_id", exchange.protocolId)
        )
        val artifact = EnhancedRawCapture.encode(exchange, elapsedMs)
        // Caps the encoded artifact at 64 KiB and allows at most 4 queued raw uploads, so this one
        // is at most the fourth.
        require(artifact.size <= 64 * 1024 && s.pendingSupportRaw.size < 4)
        val uploadId = TelemetryWire.id()
        val manifest = buildJsonObject {
            put("schema_version", 1)
            put("authorization_id", authorizationId)
            put("installation_id", s.installationId)
            put("client_upload_id", uploadId)
            put("session_id", sessionId)
            put("artifact_id", TelemetryWire.id())
            put("capture_class", exchange.captureClass)
            put("reason_id", 1)
            put("protocol_id", exchange.protocolId)
            put("artifact_sha256", TelemetryWire.sha256(artifact))
            put("artifact_length", artifact.size)
        }.toString().toByteArray()
        val boundary = "dui${TelemetryWire.id().replace("-", "")}"
        val body = ByteArrayOutputStream()
        // Each part is headers, a blank line, the bytes, then CRLF; the final part ends with the
        // closing "--boundary--" line.
        fun part(name: String, type: String, bytes: ByteArray, final: Boolean = false) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: $type\r\n\r\n".toByteArray())
            body.write(bytes)
            body.write(if (final) "\r\n--$boundary--\r\n".toByteArray() else "\r\n".toByteArray())
        }
        part("manifest", "application/json", manifest)
        part("artifact", "application/octet-stream", artifact, true)
        val bytes = body.toByteArray()
        // Counts the bodies already queued plus this one, so the whole raw queue stays within 256
        // KiB and each body within 128 KiB.
        val pending = s.pendingSupportRaw.sumOf { it.body().size } + bytes.size
        require(bytes.size <= 128 * 1024 && pending <= 256 * 1024)
        // The content type keeps the boundary so the stored body can be sent later exactly as
        // built.
        store.write(s.copy(pendingSupportRaw = s.pendingSupportRaw + QueuedSupportRaw(
            uploadId, TelemetryWire.b64(bytes), TelemetryWire.sha256(bytes), "multipart/form-data; boundary=$boundary",
            TelemetryWire.sha256(artifact), authorizationExpiresAt.toString()
        )))
        return uploadId
    }

    @Synchronized
    fun cancelSupportRaw() {
        // When no state is stored, nothing is written.
        store.read()?.let { store.write(it.copy(pendingSupportRaw = emptyList())) }
    }

    @Synchronized
    fun queueRepairFeedback(
        artifactId: String,
        episodeId: String?,
        sourceEventId: String,
        sessionId: String,
        issueResult: String,
        dtcReturnStatus: String,
        laterScanEventIds: List<String> = emptyList(),
        laterScanRefs: List<Pair<String, String>> = emptyList(),
        supersedesFeedbackId: String? = null
    ): String {
        val s = state()
        // A missing policy expiry fails the check, as does an expired one.
        require(registry.version >= 6 && s.installationId != null &&
            s.localNormalOptIn && s.normalAuthorized && s.collectionEnabled &&
            !s.localWithdrawal && s.deletionStatusToken == null &&
            "repair_outcome" !in s.disabledCollectors &&
            s.policyExpiresAt?.let { Instant.parse(it) > now() } == true)
        // An episodeId that does not parse, or is not a version-5 UUID, is rejected. Later scan
        // lists must hold no duplicates, and every ref must point at a recent session.
        require(TelemetryWire.uuid4(artifactId) && TelemetryWire.uuid4(sourceEventId) &&
            TelemetryWire.uuid4(sessionId) && sessionId in s.recentSessions &&
            (episodeId == null || runCatching { UUID.fromString(episodeId).version() == 5 }.getOrDefault(false)) &&
            issueResult in setOf("resolved", "improved", "unchanged", "unknown") &&
            dtcReturnStatus in setOf("returned", "did_not_return", "unknown") &&
            laterScanEventIds.size <= 32 &&
            laterScanEventIds.size == laterScanEventIds.toSet().size &&
            laterScanEventIds.all(TelemetryWire::uuid4) &&
            laterScanRefs.size <= 32 &&
            laterScanRefs.distinct().size == laterScanRefs.size &&
            laterScanRefs.all { TelemetryWire.uuid4(it.first) && TelemetryWire.uuid4(it.second) && it.first in s.recentSessions } &&
            (supersedesFeedbackId == null || TelemetryWire.uuid4(supersedesFeedbackId)) &&
            s.pendingRepair.size < 8)
        val feedbackId = TelemetryWire.id()
        val feedback = buildJsonObject {
            put("contract_version", 2)
            put("feedback_id", feedbackId)
            put("installation_id", s.installationId)
            put("session_id", sessionId)
            put("source_event_id", sourceEventId)
            episodeId?.let { put("episode_id", it) }
            put("issue_result", issueResult)
            put("dtc_return_status", dtcReturnStatus)
            put("explicit_user_action", true)
            // later_scan_event_ids is always sent, even when empty; later_scan_refs is sent only
            // when non-empty.
            put("later_scan_event_ids", JsonArray(laterScanEventIds.map(::JsonPrimitive)))
            if (laterScanRefs.isNotEmpty()) put("later_scan_refs", buildJsonArray {
                laterScanRefs.forEach { add(buildJsonObject { put("session_id", it.first); put("event_id", it.second) }) }
            })
            supersedesFeedbackId?.let { put("supersedes_feedback_id", it) }
        }
        val payload = buildJsonObject { put("contract_version", 2); put("artifact_id", artifactId); episodeId?.let { put("episode_id", it) }; put("feedback", feedback) }.toString().toByteArray()
        require(payload.size <= 16 * 1024)
        // Only the source whose feedbackId equals supersedesFeedbackId is rebound to the new id.
        // Its refs are stored as "session:event".
        val evidence = s.repairSources.map {
            if (it.sessionId == sessionId && it.sourceEventId == sourceEventId && it.feedbackId == supersedesFeedbackId) {
                it.copy(feedbackId = feedbackId, laterScanRefs = laterScanRefs.map { ref -> "${ref.first}:${ref.second}" })
            } else it
        }
        // The queue entry and the updated sources go out in one write.
        store.write(s.copy(
            pendingRepair = s.pendingRepair + QueuedRepair(
                feedbackId,
                TelemetryWire.b64(payload),
                TelemetryWire.sha256(payload)
            ),
            repairSources = evidence
        ))
        return feedbackId
    }

}
