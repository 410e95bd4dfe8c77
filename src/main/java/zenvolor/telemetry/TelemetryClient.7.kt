package zenvolor.telemetry

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TelemetryClient(
    private val store: TelemetryStateStore,
    private val registry: CollectorRegistry,
    private val now: () -> Instant,
) {
    companion object

    /**
     * Retries and queueing on one instance are serialized, so each read-modify-write of the store
     * finishes before another starts.
     */
    @Synchronized
    fun retryPending(): Int {
        // Both queues share this retry time and backoff counter, so a failure on one delays the
        // other as well.
        val nextRetryAt = store.read()?.nextRetryAt
        // An unreadable retry time counts as "not yet due".
        if (nextRetryAt != null && runCatching { Instant.parse(nextRetryAt).isAfter(now()) }.getOrDefault(true)) {
            return 0
        }
        // When consent cannot be refreshed, a backoff is scheduled only if the user opted in and
        // chunks are waiting.
        if (!refreshConsent()) {
            val latest = store.read()
            if (latest != null && latest.pending.isNotEmpty() && latest.localNormalOptIn) {
                deferRetry(null)
            }
            return 0
        }
        var sent = 0
        // Newest chunks go first. The list is a snapshot, so each pass re-reads the state in case
        // an earlier write changed it.
        for (chunk in state().pending.sortedByDescending { it.enqueuedAt }) {
            val current = state()
            if (!current.normalAuthorized || !current.localNormalOptIn || !current.collectionEnabled) break
            if (chunk.collectorIds.any { it in current.disabledCollectors }) return sent
            val body = chunk.body()
            // This check sits outside the try, so a digest mismatch propagates to the caller and
            // no retry is scheduled.
            require(TelemetryWire.sha256(body) == chunk.bodySha256)
            try {
                val response = signed(
                    "POST", "/api/v1/telemetry/batches/", TelemetryWire.gzip(body),
                    chunk.uploadId, mapOf("Content-Encoding" to "gzip"),
                )
                // Any other status defers using the server's retry hint, when it sends one.
                if (response.status in setOf(200, 202)) {
                    val json = obj(
                        response, if (response.status == 202) 202 else 200,
                        setOf(
                            "schema_version", "client_upload_id", "receipt_id", "payload_digest", "status",
                            "accepted_at", "continuity", "missing_sequences",
                        ),
                        setOf(
                            "schema_version", "client_upload_id", "receipt_id", "payload_digest", "status",
                            "accepted_at", "updated_at", "continuity", "missing_sequences", "problem_code",
                        ),
                    )
                    // A mismatched id or status throws inside the try, so the chunk stays queued
                    // and the default backoff applies.
                    require(json.getValue("client_upload_id").jsonPrimitive.content == chunk.uploadId)
                    require(json.getValue("status").jsonPrimitive.content in setOf("accepted", "canonicalized"))
                    val recentSessions = retainRecentTelemetrySessions(
                        chunk.sessionId, state().recentSessions, state().repairSources,
                    )
                    // A successful upload drops the chunk and resets the retry backoff.
                    store.write(
                        state().copy(
                            pending = state().pending.filter { it.uploadId != chunk.uploadId },
                            nextRetryAt = null,
                            retryAttempts = 0,
                            recentSessions = recentSessions,
                            lastReceipt = runCatching { LocalUploadReceipt.fromJson(json) }.getOrNull(),
                        )
                    )
                    sent++
                    continue
                }
                deferRetry(response.retryAfterSeconds)
            } catch (e: Exception) {
                deferRetry(null)
            }
            // After any failure the loop stops, and the remaining chunks wait for the next retry
            // window.
            break
        }
        return sent
    }

    private fun deferRetry(serverSeconds: Long?) {
        val current = store.read() ?: return
        // For example, attempt 1 waits 30 s and attempt 4 waits 240 s. Because the shift stops at
        // 9, attempts 10 to 16 all wait 15 360 s.
        val attempts = (current.retryAttempts + 1).coerceAtMost(16)
        // Exponential backoff from 30 s, capped at six hours; a server hint overrides it.
        val backoff = (30L shl (attempts - 1).coerceAtMost(9)).coerceAtMost(21_600L)
        // A server hint is clamped to between 1 s and six hours.
        val delay = (serverSeconds ?: backoff).coerceIn(1L, 21_600L)
        store.write(
            current.copy(
                nextRetryAt = now().plusSeconds(delay).toString(),
                retryAttempts = attempts,
            )
        )
    }

    @Synchronized
    @Throws(IOException::class)
    fun queueEnhancedExchange(sessionId: String, exchange: EnhancedRawCapture.Exchange, elapsedMs: Long): String {
        val current = state()
        require(
            current.installationId != null && TelemetryWire.uuid4(sessionId) && current.localNormalOptIn &&
                current.localEnhancedOptIn && current.normalAuthorized && current.enhancedAuthorized &&
                current.collectionEnabled && !current.localWithdrawal &&
                "enhanced_raw" !in current.disabledCollectors
        )
        val policyExpiresAt = current.policyExpiresAt
        // A malformed expiry string throws from parse instead of failing the require.
        require(
            policyExpiresAt != null && Instant.parse(policyExpiresAt) > now() &&
                registry.contextId("reason_id", 1) && registry.contextId("protocol_id", exchange.protocolId)
        )
        val artifact = EnhancedRawCapture.encode(exchange, elapsedMs)
        // The artifact may be at most 64 KiB, and at most four artifacts may be queued.
        require(artifact.size <= 65_536 && current.pendingEnhanced.size < 4)
        val uploadId = TelemetryWire.id()
        val manifest = buildJsonObject {
            put("schema_version", 1)
            put("installation_id", current.installationId)
            put("client_upload_id", uploadId)
            put("session_id", sessionId)
            put("artifact_id", TelemetryWire.id())
            put("capture_class", exchange.captureClass)
            put("reason_id", 1)
            put("protocol_id", exchange.protocolId)
            put("artifact_sha256", TelemetryWire.sha256(artifact))
            put("artifact_length", artifact.size)
            put("consent_text_version", requireNotNull(current.consentTextVersion))
        }.toString().toByteArray(Charsets.UTF_8)
        val boundary = "dui" + TelemetryWire.id().replace("-", "")
        boundary.toByteArray(Charsets.US_ASCII)
        val body = ByteArrayOutputStream().apply {
            write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"manifest\"\r\n" +
                    "Content-Type: application/json\r\n\r\n").toByteArray(Charsets.UTF_8)
            )
            write(manifest)
            write(
                ("\r\n--$boundary\r\nContent-Disposition: form-data; name=\"artifact\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray(Charsets.UTF_8)
            )
            write(artifact)
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        // The multipart body may be at most 128 KiB, and the whole queue at most 256 KiB.
        require(body.size <= 131_072 && current.pendingEnhanced.sumOf { it.body().size } + body.size <= 262_144)
        store.write(
            current.copy(
                pendingEnhanced = current.pendingEnhanced + QueuedEnhanced(
                    uploadId,
                    TelemetryWire.b64(body),
                    TelemetryWire.sha256(body),
                    "multipart/form-data; boundary=$boundary",
                    TelemetryWire.sha256(artifact),
                )
            )
        )
        return uploadId
    }

    @Synchronized
    fun retryEnhanced(): Int {
        val nextRetryAt = store.read()?.nextRetryAt
        // An unreadable retry time counts as "not yet due".
        if (nextRetryAt != null && runCatching { Instant.parse(nextRetryAt).isAfter(now()) }.getOrDefault(true)) {
            return 0
        }
        // Unlike the normal queue, a failed refresh here always counts as a failed attempt.
        if (!refreshConsent()) {
            deferRetry(null)
            return 0
        }
        var sent = 0
        // Artifacts go in queue order, oldest first.
        for (enhanced in state().pendingEnhanced) {
            val current = state()
            if (!current.enhancedAuthorized || !current.localEnhancedOptIn ||
                "enhanced_raw" in current.disabledCollectors
            ) break
            try {
                val body = enhanced.body()
                require(body.size <= 131_072 && TelemetryWire.sha256(body) == enhanced.bodySha256)
                val response = signed(
                    "POST", "/api/v1/telemetry/enhanced-diagnostics/", body,
                    enhanced.uploadId, mapOf("Content-Type" to enhanced.contentType),
                )
                if (response.status in setOf(200, 202)) {
                    val json = obj(
                        response, response.status,
                        setOf(
                            "schema_version", "client_upload_id", "receipt_id", "payload_digest", "status",
                            "accepted_at", "continuity", "missing_sequences",
                        ),
                        setOf(
                            "schema_version", "client_upload_id", "receipt_id", "payload_digest", "status",
                            "accepted_at", "updated_at", "continuity", "missing_sequences",
                        ),
                    )
                    require(
                        json.getValue("client_upload_id").jsonPrimitive.content == enhanced.uploadId &&
                            json.getValue("payload_digest").jsonPrimitive.content == enhanced.artifactSha256
                    )
                    // The enhanced endpoint must answer "quarantined". Any other status throws and
                    // keeps the artifact queued.
                    require(json.getValue("status").jsonPrimitive.content == "quarantined")
                    // A successful upload drops the artifact and resets the retry backoff.
                    store.write(
                        state().copy(
                            pendingEnhanced = state().pendingEnhanced.filter { it.uploadId != enhanced.uploadId },
                            nextRetryAt = null,
                            retryAttempts = 0,
                        )
                    )
                    sent++
                    continue
                }
                deferRetry(response.retryAfterSeconds)
            } catch (e: Exception) {
                deferRetry(null)
            }
            break
        }
        return sent
    }
}
