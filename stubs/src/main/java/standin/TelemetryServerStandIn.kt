// Stand-in for the Compatibility & Diagnostics telemetry service (the base URL of the telemetry
// config): registration challenge and installations, the Ed25519-signed consent policy (v1 and v2),
// consent challenges, consent PUT/GET, batch uploads, deletion requests and deletion status, on
// 127.0.0.1 only. Signed requests are checked against the installation's registered P-256 key;
// batches are refused unless normal consent is granted; deletion drops the installation's batches.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import zenvolor.telemetry.TelemetryWire

class TelemetryServerStandIn : AutoCloseable {
    class Installation(val publicKeySpki: ByteArray, val keyId: String, val deletionVerifier: String, val recoveryVerifier: String?) {
        var revision = 0
        var normal = false
        var enhanced = false
        val batches = mutableListOf<ByteArray>()
        var deletion: JsonObject? = null
        var statusToken: String? = null
    }

    private val policyKey = Ed25519KeyPairGenerator().run {
        init(Ed25519KeyGenerationParameters(SecureRandom()))
        generateKeyPair()
    }
    val policyKeyId: String = UUID.randomUUID().toString()
    /** The policy trust root a client must be given (unpadded base64url of the Ed25519 public key). */
    val policyRoot: String = TelemetryWire.b64((policyKey.public as Ed25519PublicKeyParameters).encoded)
    val installations = ConcurrentHashMap<String, Installation>()
    private val challenges = ConcurrentHashMap<String, Pair<String, String>>()

    private fun challenge(purpose: String) = buildJsonObject {
        val id = UUID.randomUUID().toString()
        val nonce = TelemetryWire.b64(ByteArray(32).also(SecureRandom()::nextBytes))
        challenges[id] = purpose to nonce
        put("schema_version", 1); put("challenge_id", id); put("purpose", purpose); put("challenge", nonce)
        put("expires_at", Instant.now().plusSeconds(300).toString())
    }

    private fun policy(v2: Boolean): JsonObject {
        val fields = buildJsonObject {
            put("schema_version", if (v2) 2 else 1); put("policy_version", 1); put("consent_text_version", 1)
            put("issued_at", Instant.now().toString()); put("expires_at", Instant.now().plusSeconds(86_400).toString())
            listOf("collection_enabled", "normal_signals_enabled", "compatibility_enabled", "errors_enabled", "repair_feedback_enabled")
                .forEach { put(it, true) }
            put("enhanced_raw_enabled", false); put("key_id", policyKeyId)
            put("disabled_collectors", buildJsonArray {}); put("disabled_schema_versions", buildJsonArray {})
            if (v2) {
                put("supported_contract_versions", buildJsonArray { add(JsonPrimitive(1)) })
                put("supported_registry_versions", buildJsonArray { (1..6).forEach { add(JsonPrimitive(it)) } })
                put("disabled_registry_versions", buildJsonArray {}); put("disabled_collector_versions", buildJsonArray {})
            }
        }
        val message = TelemetryWire.canonical(fields).toByteArray()
        val signature = Ed25519Signer().run {
            init(true, policyKey.private as Ed25519PrivateKeyParameters)
            update(message, 0, message.size)
            generateSignature()
        }
        return JsonObject(fields + ("signature" to JsonPrimitive(TelemetryWire.b64(signature))))
    }

    /** The installation whose registered key signed this request, or null. */
    private fun signedBy(call: ApplicationCall, body: ByteArray): Installation? {
        val header = { name: String -> call.request.headers[name] }
        val id = header("ZenvoLor-Installation-ID") ?: return null
        val installation = installations[id] ?: return null
        val message = TelemetryWire.signedMessage(
            call.request.httpMethod.value, call.request.path(), body,
            header("ZenvoLor-Timestamp")?.toLongOrNull() ?: return null, id, header("ZenvoLor-Request-ID") ?: return null,
        )
        val valid = verify(installation.publicKeySpki, message, header("ZenvoLor-Signature") ?: return null)
        return installation.takeIf { valid && TelemetryWire.sha256(body) == header("ZenvoLor-Body-SHA256") }
    }

    private fun verify(spki: ByteArray, message: ByteArray, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
            update(message)
            verify(TelemetryWire.unb64(signature))
        }
    }.getOrDefault(false)

    private suspend fun ApplicationCall.json(status: Int, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    private suspend fun ApplicationCall.refuse(status: Int) = respondText("", status = HttpStatusCode.fromValue(status))

    private fun ApplicationCall.obj(body: ByteArray) = TelemetryWire.json.parseToJsonElement(String(body)).jsonObject

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            val api = "/api/v1/telemetry"
            get("$api/registration-challenge/") { call.json(200, challenge("registration")) }
            post("$api/installations/") {
                val body = call.obj(call.receive())
                val challengeId = body.getValue("challenge_id").jsonPrimitive.content
                val (purpose, nonce) = challenges.remove(challengeId) ?: return@post call.refuse(400)
                val spki = TelemetryWire.unb64(body.getValue("public_key_p256_spki").jsonPrimitive.content)
                val keyId = body.getValue("key_id").jsonPrimitive.content
                // The proof must be the new key's signature over this registration challenge.
                val proven = purpose == "registration" && verify(
                    spki, TelemetryWire.registrationMessage(challengeId, nonce, spki, keyId),
                    body.getValue("proof_signature").jsonPrimitive.content,
                )
                if (!proven) return@post call.refuse(403)
                val id = UUID.randomUUID().toString()
                installations[id] = Installation(
                    spki, keyId, body.getValue("deletion_verifier").jsonPrimitive.content,
                    body["recovery_verifier"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                )
                call.json(201, buildJsonObject {
                    put("schema_version", 1); put("installation_id", id); put("key_id", keyId)
                    put("registered_at", Instant.now().toString()); put("consent_state", "disabled")
                })
            }
            get("$api/consent-policy/") { call.json(200, policy(false)) }
            get("/api/v2/telemetry/consent-policy/") { call.json(200, policy(true)) }
            post("$api/challenges/") {
                val raw = call.receive<ByteArray>()
                val purpose = call.obj(raw).getValue("purpose").jsonPrimitive.content
                // Consent challenges are signed; deletion challenges come from a client that may
                // have lost its key, so they are not.
                if (purpose == "consent_enable" && signedBy(call, raw) == null) return@post call.refuse(401)
                if (purpose != "consent_enable" && purpose != "deletion") return@post call.refuse(400)
                call.json(200, challenge(purpose))
            }
            put("$api/installations/{id}/consent/") {
                val raw = call.receive<ByteArray>()
                val installation = signedBy(call, raw)?.takeIf { it === installations[call.parameters["id"]] }
                    ?: return@put call.refuse(401)
                val body = call.obj(raw)
                val normal = body.getValue("normal_reporting_v1").jsonPrimitive.boolean
                val enhanced = body.getValue("enhanced_diagnostics_v1").jsonPrimitive.boolean
                // A new grant must carry an unused consent challenge.
                val granting = normal && !installation.normal || enhanced && !installation.enhanced
                if (granting && challenges.remove(body["challenge_id"]?.jsonPrimitive?.content ?: "")?.first != "consent_enable") {
                    return@put call.refuse(403)
                }
                installation.normal = normal
                installation.enhanced = enhanced && normal
                installation.revision += 1
                call.json(200, buildJsonObject {
                    put("schema_version", 1); put("installation_id", call.parameters["id"])
                    put("normal_reporting_v1", normal); put("enhanced_diagnostics_v1", enhanced)
                    put("consent_text_version", body.getValue("consent_text_version").jsonPrimitive.content.toInt())
                    put("recorded_at", Instant.now().toString()); put("consent_revision", installation.revision)
                })
            }
            get("$api/installations/{id}/consent/") {
                val installation = signedBy(call, ByteArray(0))?.takeIf { it === installations[call.parameters["id"]] }
                    ?: return@get call.refuse(401)
                call.json(200, buildJsonObject {
                    put("schema_version", 1); put("installation_id", call.parameters["id"])
                    put("consent_revision", installation.revision)
                    put("normal_granted", installation.normal); put("enhanced_granted", installation.enhanced)
                    put("normal_authorized", installation.normal); put("enhanced_authorized", installation.enhanced)
                    put("collection_enabled", true); put("policy_version", 1); put("consent_text_version", 1)
                })
            }
            post("$api/batches/") {
                val raw = call.receive<ByteArray>()
                val installation = signedBy(call, raw) ?: return@post call.refuse(401)
                // Uploads are denied once normal consent is withdrawn or was never granted.
                if (!installation.normal) return@post call.refuse(403)
                val body = GZIPInputStream(raw.inputStream()).use { it.readBytes() }
                synchronized(installation) { installation.batches += body }
                call.json(202, buildJsonObject {
                    put("schema_version", 1); put("client_upload_id", call.request.headers["ZenvoLor-Request-ID"])
                    put("receipt_id", UUID.randomUUID().toString()); put("payload_digest", TelemetryWire.sha256(body))
                    put("status", "accepted"); put("accepted_at", Instant.now().toString())
                    put("continuity", "complete"); put("missing_sequences", buildJsonArray {})
                })
            }
            post("$api/installations/{id}/delete/") {
                val id = call.parameters["id"] ?: ""
                val body = call.obj(call.receive())
                val installation = installations[id] ?: return@post call.refuse(404)
                if (challenges.remove(body.getValue("challenge_id").jsonPrimitive.content)?.first != "deletion") return@post call.refuse(403)
                val proof = TelemetryWire.unb64(body.getValue("proof").jsonPrimitive.content)
                val proven = when (body.getValue("proof_kind").jsonPrimitive.content) {
                    "deletion_secret" -> TelemetryWire.verifier("DUI1-DELETE", proof) == installation.deletionVerifier
                    "recovery_code" -> TelemetryWire.verifier("DUI1-RECOVER", proof) == installation.recoveryVerifier
                    else -> false
                }
                if (!proven) return@post call.refuse(403)
                val acceptedAt = Instant.now().toString()
                // Accepted data is dropped at once, so the status reads completed.
                synchronized(installation) { installation.batches.clear() }
                installation.normal = false
                installation.enhanced = false
                installation.statusToken = TelemetryWire.b64(ByteArray(32).also(SecureRandom()::nextBytes))
                val deletionId = UUID.randomUUID().toString()
                installation.deletion = buildJsonObject {
                    put("schema_version", 1); put("installation_id", id); put("deletion_id", deletionId)
                    put("status", "completed"); put("accepted_at", acceptedAt); put("completed_at", Instant.now().toString())
                    put("live_data_status", "deleted"); put("backup_expiry_status", "pending")
                }
                call.json(201, buildJsonObject {
                    put("schema_version", 1); put("installation_id", id); put("deletion_id", deletionId)
                    put("status", "accepted"); put("accepted_at", acceptedAt); put("status_token", installation.statusToken)
                })
            }
            get("$api/installations/{id}/deletion/") {
                val installation = installations[call.parameters["id"] ?: ""]
                val deletion = installation?.deletion
                if (deletion == null || call.request.headers["ZenvoLor-Deletion-Status-Token"] != installation.statusToken) {
                    return@get call.refuse(404)
                }
                call.json(200, deletion)
            }
        }
    }.start(wait = false)

    val baseUrl: String = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    override fun close() = server.stop(0, 0)
}
