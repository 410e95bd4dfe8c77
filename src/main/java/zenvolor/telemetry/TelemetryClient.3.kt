package zenvolor.telemetry

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TelemetryClient private constructor(
    private val store: TelemetryStateStore,
    private val transport: TelemetryTransport,
    private val now: () -> Instant,
) {

    private fun submitConsent(normal: Boolean, enhanced: Boolean): ConsentAcknowledgment? {
        // Enhanced diagnostics require normal reporting. This check sits outside the try, so a bad
        // pair throws to the caller instead of returning null.
        require(!enhanced || normal)
        var current = state()
        // Without an installation id nothing is written, so even a withdrawal is not stored
        // locally.
        val installationId = current.installationId ?: return null
        val withdrawn = !normal || (current.enhancedGranted && !enhanced)
        val changed = normal && !current.normalGranted || enhanced && !current.enhancedGranted
        // A withdrawal is stored before any network call, so it takes effect locally even if the
        // server is never reached.
        if (withdrawn) {
            current = current.withdrawn(normal, enhanced)
            store.write(current)
        }
        return try {
            val pendingBody = current.pendingConsentBody?.let { TelemetryWire.unb64(it) }
            val pending = pendingBody
                ?.let { TelemetryWire.json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonObject }
            // A stored body is resent only when it carries exactly the requested pair of flags.
            // Any other choice gets a new body, a new action id and, when granting, a new
            // challenge.
            val pendingMatches = pending != null &&
                pending["normal_reporting_v1"]?.jsonPrimitive?.boolean == normal &&
                pending["enhanced_diagnostics_v1"]?.jsonPrimitive?.boolean == enhanced
            val policy = if (changed) fetchPolicy() else null
            // A new grant needs a policy unless an identical body is already pending. By this
            // point any withdrawal has already been written.
            if (changed && policy == null && !pendingMatches) return null
            // Version fallbacks go from the fetched policy, to the stored state, to 1.
            val policyVersion = policy?.getValue("policy_version")?.jsonPrimitive?.int
                ?: current.policyVersion ?: 1
            val textVersion = policy?.getValue("consent_text_version")?.jsonPrimitive?.int
                ?: current.consentTextVersion ?: 1
            val challengeId = if (changed && !pendingMatches) {
                obj(
                    signed(
                        "POST",
                        "/api/v1/telemetry/challenges/",
                        buildJsonObject {
                            put("schema_version", 1)
                            put("purpose", "consent_enable")
                            put("installation_id", installationId)
                        }.toString().toByteArray(),
                    ),
                    200,
                    setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"),
                ).getValue("challenge_id").jsonPrimitive.content
            } else {
                null
            }
            // A pending body for the same choice is resent unchanged, with its original action id.
            val actionId = if (pendingMatches) {
                pending!!.getValue("action_id").jsonPrimitive.content
            } else {
                TelemetryWire.id()
            }
            val body = if (pendingMatches) {
                pendingBody!!
            } else {
                buildJsonObject {
                    put("schema_version", 1)
                    put("installation_id", installationId)
                    put("normal_reporting_v1", normal)
                    put("enhanced_diagnostics_v1", enhanced)
                    put("consent_text_version", textVersion)
                    put("policy_version", policyVersion)
                    put("action_at", now().toString())
                    put("action_id", actionId)
                    if (challengeId != null) put("challenge_id", challengeId)
                }.toString().toByteArray()
            }
            // The body is saved before the PUT, so a failed or unanswered request can be repeated
            // with the same bytes and action id.
            store.write(state().copy(pendingConsentBody = TelemetryWire.b64(body)))

            val response = obj(
                signed(
                    "PUT",
                    "/api/v1/telemetry/installations/$installationId/consent/",
                    body,
                    actionId,
                ),
                200,
                setOf(
                    "schema_version",
                    "installation_id",
                    "normal_reporting_v1",
                    "enhanced_diagnostics_v1",
                    "consent_text_version",
                    "recorded_at",
                    "consent_revision",
                ),
            )
            require(response.getValue("installation_id").jsonPrimitive.content == installationId)
            require(response.getValue("normal_reporting_v1").jsonPrimitive.boolean == normal)
            require(response.getValue("enhanced_diagnostics_v1").jsonPrimitive.boolean == enhanced)
            val revision = response.getValue("consent_revision").jsonPrimitive.int
            // A resent body may carry an older consent_text_version than the one just derived, and
            // the server must echo the version that was sent.
            val acknowledgedTextVersion = if (pendingMatches) {
                pending!!.getValue("consent_text_version").jsonPrimitive.int
            } else {
                textVersion
            }
            require(response.getValue("schema_version").jsonPrimitive.int == 1)
            require(response.getValue("consent_text_version").jsonPrimitive.int == acknowledgedTextVersion)
            val previousRevision = current.consentRevision ?: 0
            // Revisions never go back. For example, with a stored revision of 4, a resend may come
            // back as 4 because the server may already have recorded it, but a new body must
            // return 5 or more.
            require(revision in 1..65535 && revision >= previousRevision && (pendingMatches || revision > previousRevision))
            // Built from a fresh state() rather than current. The pending body is cleared only
            // after the response passes every check.
            store.write(
                state().copy(
                    consentRevision = revision,
                    normalGranted = normal,
                    enhancedGranted = enhanced,
                    normalAcknowledged = normal,
                    enhancedAcknowledged = enhanced,
                    pendingConsentBody = null,
                ),
            )
            // consentPending is cleared only when nothing was withdrawn.
            if (!withdrawn) store.write(state().copy(consentPending = false))
            ConsentAcknowledgment(
                installationId,
                revision,
                normal,
                enhanced,
                withdrawn,
            )
        } catch (_: Exception) {
            // Any failure, including a failed response check, yields null and leaves any saved
            // pending body in place.
            null
        }
    }

    @Synchronized
    fun requestDeletion(useRecovery: Boolean = false): Boolean {
        // Consent is withdrawn and stored first, even when there is no installation id or the
        // deletion request later fails.
        val withdrawn = state().withdrawn(false, false)
        store.write(withdrawn)
        val installationId = withdrawn.installationId ?: return false
        return try {
            val challengeId = obj(
                transport.request(
                    "POST",
                    "/api/v1/telemetry/challenges/",
                    buildJsonObject {
                        put("schema_version", 1)
                        put("purpose", "deletion")
                        put("installation_id", installationId)
                    }.toString().toByteArray(),
                ),
                200,
                setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"),
            ).getValue("challenge_id").jsonPrimitive.content
            // With useRecovery and no stored recovery code, requireNotNull throws inside the try,
            // so the call returns false.
            val proof = if (useRecovery) requireNotNull(withdrawn.recoveryCodeBase64) else withdrawn.deletionSecretBase64
            val body = buildJsonObject {
                put("schema_version", 1)
                put("installation_id", installationId)
                put("challenge_id", challengeId)
                put("proof_kind", if (useRecovery) "recovery_code" else "deletion_secret")
                put("proof", proof)
                put("request_id", TelemetryWire.id())
            }.toString().toByteArray()
            val accepted = obj(
                transport.request("POST", "/api/v1/telemetry/installations/$installationId/delete/", body),
                201,
                setOf("schema_version", "installation_id", "deletion_id", "status", "accepted_at", "status_token"),
            )
            require(accepted.getValue("installation_id").jsonPrimitive.content == installationId && accepted.getValue("status").jsonPrimitive.content == "accepted")
            // Secrets and queued events are dropped only after the server answers 201 with status
            // "accepted" for this installation.
            store.write(
                withdrawn.copy(
                    deletionSecretBase64 = "",
                    recoveryCodeBase64 = null,
                    deletionStatusToken = accepted.getValue("status_token").jsonPrimitive.content,
                    completedEvents = emptyList(),
                ).closed(),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun requestRecoveryDeletion(installationId: String, recoveryCode: String): String? {
        if (!TelemetryWire.uuid4(installationId)) return null
        val decoded = try {
            TelemetryWire.unb64(recoveryCode)
        } catch (_: Exception) {
            return null
        }
        // The code must decode to exactly 32 bytes and re-encode to the same text, so no other
        // spelling of the same bytes is accepted.
        if (decoded.size != 32 || TelemetryWire.b64(decoded) != recoveryCode) return null
        // Only the status token is returned. Local state is not read or changed.
        return try {
            val challengeId = obj(
                transport.request(
                    "POST",
                    "/api/v1/telemetry/challenges/",
                    buildJsonObject {
                        put("schema_version", 1)
                        put("purpose", "deletion")
                        put("installation_id", installationId)
                    }.toString().toByteArray(),
                ),
                200,
                setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"),
            ).getValue("challenge_id").jsonPrimitive.content
            val body = buildJsonObject {
                put("schema_version", 1)
                put("installation_id", installationId)
                put("challenge_id", challengeId)
                put("proof_kind", "recovery_code")
                put("proof", recoveryCode)
                put("request_id", TelemetryWire.id())
            }.toString().toByteArray()
            val accepted = obj(
                transport.request("POST", "/api/v1/telemetry/installations/$installationId/delete/", body),
                201,
                setOf("schema_version", "installation_id", "deletion_id", "status", "accepted_at", "status_token"),
            )
            require(accepted.getValue("installation_id").jsonPrimitive.content == installationId && accepted.getValue("status").jsonPrimitive.content == "accepted")
            accepted.getValue("status_token").jsonPrimitive.content
        } catch (_: Exception) {
            null
        }
    }

    fun deletionStatus(): JsonObject? {
        val current = state()
        val installationId = current.installationId ?: return null
        val token = current.deletionStatusToken ?: return null
        return deletionStatus(installationId, token)
    }

    fun deletionStatus(id: String, token: String): JsonObject? {
        // A malformed id, or a token that is not 43 characters long, gets null without a request.
        if (!TelemetryWire.uuid4(id) || token.length != 43) return null
        return try {
            // The two key sets differ only by completed_at.
            obj(
                transport.request(
                    "GET",
                    "/api/v1/telemetry/installations/$id/deletion/",
                    headers = mapOf("ZenvoLor-Deletion-Status-Token" to token),
                ),
                200,
                setOf(
                    "schema_version",
                    "installation_id",
                    "deletion_id",
                    "status",
                    "accepted_at",
                    "live_data_status",
                    "backup_expiry_status",
                ),
                setOf(
                    "schema_version",
                    "installation_id",
                    "deletion_id",
                    "status",
                    "accepted_at",
                    "completed_at",
                    "live_data_status",
                    "backup_expiry_status",
                ),
            )
        } catch (_: Exception) {
            null
        }
    }
}
