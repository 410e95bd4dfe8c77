package zenvolor.telemetry

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for the v1 telemetry API that delivers locally queued repair feedback and support uploads.
 */
class TelemetryClient(
    private val store: TelemetryStateStore,
    private val environment: TelemetryEnvironment = DefaultTelemetryEnvironment(),
    private val httpClient: TelemetryHttpClient = TelemetryHttpClient(),
    private val now: () -> Instant = Instant::now,
    private val monotonicSeconds: () -> Double = { System.nanoTime() / 1_000_000_000.0 },
) {
    private data class ConsentAcknowledgment(
        val installationId: String,
        val revision: Int,
        val normal: Boolean,
        val enhanced: Boolean,
        val withdrawing: Boolean,
    )
    @Synchronized
    fun retryRepairFeedback(): Int {
        val current = store.read()
        /**
         * A missing nextRetryAt lets the retry run now, while an unparseable one counts as still
         * pending and blocks this pass.
         */
        val after = current?.nextRetryAt?.let { runCatching { Instant.parse(it).isAfter(now()) }.getOrDefault(true) } ?: false
        if (after || !refreshConsent() || state().disabledCollectors.contains("repair_outcome")) return 0
        var delivered = 0
        /**
         * This loops over the queue as it stood at the start. Each item reads state() again so it
         * sees writes made by earlier items.
         */
        state().pendingRepair.forEach { queued ->
            val latest = state()
            // Withdrawn opt-in, withdrawn authorization or a pending deletion stops the run
            // between items, and the items not yet sent stay queued.
            if (!latest.localNormalOptIn || !latest.normalAuthorized || latest.deletionStatusToken != null) return delivered
            try {
                val body = queued.body()
                // An oversized body (over 16384 bytes) or a digest mismatch throws here. The item
                // is kept, and the run stops with a deferred retry.
                require(body.size <= 16384 && TelemetryWire.sha256(body) == queued.bodySha256)
                val response = signed(
                    "POST",
                    "/api/v1/telemetry/repair-feedback/",
                    body,
                    queued.feedbackId,
                )
                when (response.status) {
                    403 -> {
                        // A 403 discards the whole repair queue, not only this item.
                        store.write(state().copy(pendingRepair = emptyList()))
                        return delivered
                    }
                    200 -> {
                        val receipt = obj(
                            response,
                            200,
                            setOf(
                                "contract_version",
                                "feedback_id",
                                "outcome_id",
                                "eligibility_state",
                                "eligibility_rule_version",
                                "eligibility_rule_digest",
                            ),
                        )
                        // A 200 whose receipt fails these checks throws. The item is kept queued
                        // and the retry is deferred rather than counted as delivered.
                        require(
                            receipt.getValue("contract_version").jsonPrimitive.int == 2 &&
                                receipt.getValue("feedback_id").jsonPrimitive.content == queued.feedbackId &&
                                runCatching { UUID.fromString(receipt.getValue("outcome_id").jsonPrimitive.content).version() == 5 }.getOrDefault(false) &&
                                receipt.getValue("eligibility_state").jsonPrimitive.content in setOf(
                                    "recorded",
                                    "candidate",
                                    "corroborated",
                                    "training_eligible",
                                    "contradicted",
                                    "ineligible",
                                    "suppressed",
                                ),
                        )
                        // Only a verified receipt removes the item and resets the backoff.
                        store.write(
                            state().copy(
                                pendingRepair = state().pendingRepair.filterNot { it.feedbackId == queued.feedbackId },
                                nextRetryAt = null,
                                retryAttempts = 0,
                            ),
                        )
                        delivered += 1
                    }
                    else -> {
                        deferRetry(response.retryAfterSeconds)
                        return delivered
                    }
                }
            } catch (_: Exception) {
                deferRetry(null)
                return delivered
            }
        }
        return delivered
    }

    @Synchronized
    fun retrySupportRaw(): Int {
        val current = store.read()
        // Only the retry time gates support uploads; consent and collector settings are not
        // consulted here.
        val after = current?.nextRetryAt?.let { runCatching { Instant.parse(it).isAfter(now()) }.getOrDefault(true) } ?: false
        if (after) return 0
        var delivered = 0
        state().pendingSupportRaw.forEach { queued ->
            val latest = state()
            // Uploads are dropped once their authorization has been expired for more than an hour.
            if (latest.deletionStatusToken != null || latest.installationId == null ||
                runCatching { Instant.parse(queued.authorizationExpiresAt).plusSeconds(3600) <= now() }.getOrDefault(true)) {
                // An unparseable authorizationExpiresAt also drops the item. Dropping moves on to
                // the next upload instead of ending the run.
                store.write(latest.copy(pendingSupportRaw = latest.pendingSupportRaw.filterNot { it.uploadId == queued.uploadId }))
                return@forEach
            }
            try {
                val body = queued.body()
                // Support bodies may be up to 131072 bytes, larger than the repair feedback limit.
                require(body.size <= 131072 && TelemetryWire.sha256(body) == queued.bodySha256)
                val response = signed(
                    "POST",
                    "/api/v1/telemetry/support-raw/",
                    body,
                    queued.uploadId,
                    mapOf("Content-Type" to queued.contentType),
                )
                // A 403 or 409 discards only this upload, without counting it as delivered, and
                // the loop continues.
                if (response.status in setOf(403, 409)) {
                    store.write(state().copy(pendingSupportRaw = state().pendingSupportRaw.filterNot { it.uploadId == queued.uploadId }))
                } else if (response.status !in setOf(200, 202)) {
                    deferRetry(response.retryAfterSeconds)
                    return delivered
                } else {
                    val receipt = obj(
                        response,
                        response.status,
                        setOf("schema_version", "client_upload_id", "receipt_id", "status", "payload_digest"),
                    )
                    // The receipt digest is compared with artifactSha256, not with the body digest
                    // checked before sending.
                    require(
                        receipt.getValue("client_upload_id").jsonPrimitive.content == queued.uploadId &&
                            receipt.getValue("payload_digest").jsonPrimitive.content == queued.artifactSha256 &&
                            receipt.getValue("status").jsonPrimitive.content == "attached",
                    )
                    store.write(
                        state().copy(
                            pendingSupportRaw = state().pendingSupportRaw.filterNot { it.uploadId == queued.uploadId },
                            nextRetryAt = null,
                            retryAttempts = 0,
                        ),
                    )
                    delivered += 1
                }
            } catch (_: Exception) {
                deferRetry(null)
                return delivered
            }
        }
        return delivered
    }

    // Ids that are not UUIDv4 return null without a request. Any request or parse failure also
    // yields null.
    fun receipt(uploadId: String): JsonObject? {
        if (!TelemetryWire.uuid4(uploadId)) return null
        return try {
            val response = signed("GET", "/api/v1/telemetry/uploads/$uploadId/", null, null)
            // updated_at and problem_code are accepted but not required.
            obj(
                response,
                200,
                setOf(
                    "schema_version",
                    "client_upload_id",
                    "receipt_id",
                    "payload_digest",
                    "status",
                    "accepted_at",
                    "continuity",
                    "missing_sequences",
                ),
                allowed = setOf(
                    "schema_version",
                    "client_upload_id",
                    "receipt_id",
                    "payload_digest",
                    "status",
                    "accepted_at",
                    "updated_at",
                    "continuity",
                    "missing_sequences",
                    "problem_code",
                ),
            )
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun recentSupportSessions(): List<String> = state().recentSessions

    @Synchronized
    fun attachSupportSession(authorizationId: String, sessionId: String): Boolean {
        val current = state()
        // The session must be one of recentSessions, and the installation must be registered and
        // not pending deletion.
        if (!TelemetryWire.uuid4(authorizationId) || !TelemetryWire.uuid4(sessionId) ||
            sessionId !in current.recentSessions || current.installationId == null || current.deletionStatusToken != null
        ) return false
        return try {
            val response = signed(
                "POST",
                "/api/v1/telemetry/support-links/",
                buildJsonObject {
                    put("authorization_id", authorizationId)
                    put("session_id", sessionId)
                    // artifact_id is sent as an explicit JSON null, so the key is still present.
                    put("artifact_id", JsonNull)
                    put("purpose", "artifact_download")
                }.toString().toByteArray(),
            )
            val receipt = obj(response, 200, setOf("schema_version", "grant_id", "status"))
            // Any unexpected schema version, status or grant_id format yields false rather than an
            // exception.
            receipt.getValue("schema_version").jsonPrimitive.int == 1 && receipt.getValue("status").jsonPrimitive.content == "attached" &&
                TelemetryWire.uuid4(receipt.getValue("grant_id").jsonPrimitive.content)
        } catch (_: Exception) {
            false
        }
    }

    data class TimedEvent(
        val elapsedMs: Long,
        val event: LowVolumeEvent,
        val eventId: String? = null,
    )

    companion object {
    }
}
