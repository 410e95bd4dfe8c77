package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TelemetryClient(
    private val store: TelemetryStateStore,
    private val signer: InstallationSigner,
    private val transport: TelemetryTransport,
    private val registry: CollectorRegistry,
    private val policyKeys: Map<String, PolicyTrustRoot>,
    private val appVersionCode: Int,
    private val preferPolicyV2: Boolean = false,
    private val now: () -> Instant = { Instant.now() },
) {
    init {
        require(appVersionCode > 0 && registry.version in 1..6)
    }

    fun registrationKeyFingerprint(): String = TelemetryWire.sha256(signer.publicKeySpki)


    @Synchronized
    fun optInRecoveryCode() {
        val s = state()
        // A recovery code can be added only before registration and only once, because its
        // verifier is sent during registration.
        require(s.installationId == null && s.recoveryCodeBase64 == null)
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        store.write(s.copy(recoveryCodeBase64 = TelemetryWire.b64(bytes)))
    }

    @Synchronized
    fun recoveryPackageOnce(): Pair<String, String>? {
        val s = state()
        val id = s.installationId ?: return null
        val code = s.recoveryCodeBase64 ?: return null
        if (s.recoveryShown) return null
        // The shown flag is saved before returning, so the pair is handed out at most once even if
        // the caller drops it.
        store.write(s.copy(recoveryShown = true))
        return id to code
    }

    // Optional defaults to the required set, so by default extra or missing fields are rejected.
    // Bodies over 64 KiB and any other status fail.
    private fun obj(response: WireResponse, statusCode: Int, required: Set<String>, optional: Set<String> = required): JsonObject {
        require(response.status == statusCode && response.body.size <= 65536)
        return TelemetryWire.strictObject(response.body, optional, required)
    }

    private fun state(): LocalState {
        // Reading state creates and stores a fresh record on first use, so every later step can
        // assume one exists.
        val existing = store.read() ?: return LocalState.fresh(registryVersion = registry.version).also(store::write)
        require(existing.schemaVersion == 1)
        // A stored key fingerprint that no longer matches the signer's public key stops every
        // operation rather than continuing under a different key.
        require(existing.publicKeySha256 == null || existing.publicKeySha256 == TelemetryWire.sha256(signer.publicKeySpki))
        if (existing.registryVersion == registry.version) return existing
        // Only forward registry migrations are accepted; older code meeting newer state fails
        // here. Pending items saved under registry version 1 are dropped during migration.
        require(existing.registryVersion < registry.version)
        val compatible = if (existing.registryVersion == 1) emptyList() else existing.pending
        val migrated = existing.copy(registryVersion = registry.version, pending = compatible).closed()
        store.write(migrated)
        return migrated
    }

    private fun localMappingKey(local: LocalState, domain: String, sourceKey: String): String {
        require(sourceKey.isNotBlank() && sourceKey.length <= 256)
        val mac = Mac.getInstance("HmacSHA256")
        // Keyed by the deletion secret, so raw profile or adapter identifiers are never stored,
        // and the same source maps to the same key only while that secret is unchanged.
        mac.init(SecretKeySpec(TelemetryWire.unb64(local.deletionSecretBase64), "HmacSHA256"))
        // The NUL separator and domain prefix keep, say, a vehicle and a module with equal source
        // strings from sharing a key.
        return TelemetryWire.sha256(mac.doFinal((domain + "\u0000" + sourceKey).toByteArray()))
    }

    @Synchronized
    fun vehicleInstanceIdFor(profile: VehicleProfile): String {
        val local = state()
        require(local.localNormalOptIn && local.installationId != null)
        val key = localMappingKey(local, "vehicle", profile.profileId)
        local.vehicleIdentityMap[key]?.let { return it }
        val generated = TelemetryWire.id()
        store.write(local.copy(vehicleIdentityMap = local.vehicleIdentityMap + (key to generated)))
        return generated
    }

    @Synchronized
    fun adapterInstanceIdFor(profile: AdapterCapabilityProfile): String {
        val local = state()
        require(local.localNormalOptIn && local.installationId != null)
        // Without an adapter identifier, the key depends on the session generation, so each new
        // session gets a new instance id.
        val source = profile.adapterIdentifier ?: "session:${profile.sessionGeneration}:${profile.transportType.name}"
        val key = localMappingKey(local, "adapter", source)
        local.adapterIdentityMap[key]?.let { return it }
        val generated = TelemetryWire.id()
        store.write(local.copy(adapterIdentityMap = local.adapterIdentityMap + (key to generated)))
        return generated
    }

    @Synchronized
    fun moduleInstanceIdFor(vehicleInstanceId: String?, moduleRoute: String): String {
        val local = state()
        // A null vehicle id is allowed and maps to "unknown"; a non-null one must be a UUIDv4.
        require(local.localNormalOptIn && local.installationId != null && vehicleInstanceId?.let(TelemetryWire::uuid4) != false)
        val key = localMappingKey(local, "module", "${vehicleInstanceId ?: "unknown"}\u0000${moduleRoute}")
        local.moduleIdentityMap[key]?.let { return it }
        val generated = TelemetryWire.id()
        store.write(local.copy(moduleIdentityMap = local.moduleIdentityMap + (key to generated)))
        return generated
    }

    @Synchronized
    fun register(): String {
        var s = state()
        // Registration is idempotent once an installation id is stored.
        s.installationId?.let { return it }
        val challenge = obj(transport.request("GET", CHALLENGE), 200, setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"))
        require(challenge.getValue("schema_version").jsonPrimitive.int == 1 && challenge.getValue("purpose").jsonPrimitive.content == "registration")
        val challengeId = challenge.getValue("challenge_id").jsonPrimitive.content
        val nonce = challenge.getValue("challenge").jsonPrimitive.content
        // 43 characters is the unpadded base64 length of 32 bytes.
        require(TelemetryWire.uuid4(challengeId) && nonce.length == 43)
        val publicKey = signer.publicKeySpki
        val proof = signer.sign(TelemetryWire.registrationMessage(challengeId, nonce, publicKey, s.keyId))
        val body = buildJsonObject {
            put("schema_version", 1); put("challenge_id", challengeId); put("public_key_p256_spki", TelemetryWire.b64(publicKey)); put("proof_signature", TelemetryWire.b64(proof))
            put("app_version_code", appVersionCode); put("key_id", s.keyId)
            put("deletion_verifier", TelemetryWire.verifier("DUI1-DELETE", TelemetryWire.unb64(s.deletionSecretBase64)))
            put("recovery_verifier", s.recoveryCodeBase64?.let { TelemetryWire.verifier("DUI1-RECOVER", TelemetryWire.unb64(it)) })
        }.toString().toByteArray()
        val created = obj(transport.request("POST", INSTALLATIONS, body), 201, setOf("schema_version", "installation_id", "key_id", "registered_at", "consent_state"))
        // The server must echo our key id and start with consent disabled; anything else aborts
        // before the id is saved.
        require(created.getValue("schema_version").jsonPrimitive.int == 1 && created.getValue("key_id").jsonPrimitive.content == s.keyId && created.getValue("consent_state").jsonPrimitive.content == "disabled")
        val id = created.getValue("installation_id").jsonPrimitive.content
        require(TelemetryWire.uuid4(id))
        s = s.copy(installationId = id, publicKeySha256 = TelemetryWire.sha256(publicKey)).closed()
        store.write(s)
        return id
    }

    private fun signed(method: String, path: String, body: ByteArray = ByteArray(0), requestId: String = TelemetryWire.id(), extra: Map<String, String> = emptyMap()): WireResponse {
        val local = state()
        val installationId = requireNotNull(local.installationId)
        val timestamp = now().epochSecond
        val bodyHash = TelemetryWire.sha256(body)
        val signed = signer.sign(TelemetryWire.signedMessage(method, path, body, timestamp, installationId, requestId))
        // Extra headers are added last, so one with the same name replaces the signed header
        // value.
        return transport.request(method, path, body, mapOf(
            "ZenvoLor-Installation-ID" to installationId,
            "ZenvoLor-Key-ID" to local.keyId,
            "ZenvoLor-Timestamp" to timestamp.toString(),
            "ZenvoLor-Request-ID" to requestId,
            "ZenvoLor-Body-SHA256" to bodyHash,
            "ZenvoLor-Signature" to TelemetryWire.b64(signed),
        ) + extra)
    }

    companion object {
        const val CHALLENGE = "/api/v1/telemetry/registration-challenge/"
        const val CHALLENGES = "/api/v1/telemetry/challenges/"
        const val INSTALLATIONS = "/api/v1/telemetry/installations/"
        const val BATCHES = "/api/v1/telemetry/batches/"
        const val POLICY = "/api/v1/telemetry/consent-policy/"
        const val POLICY_V2 = "/api/v2/telemetry/consent-policy/"
        const val SUPPORT_RAW = "/api/v1/telemetry/support-raw/"
        const val REPAIR_EVIDENCE = "/api/v1/telemetry/repair-evidence/"
        const val REPAIR_FEEDBACK = "/api/v1/telemetry/repair-feedback/"
        const val SUPPORT_LINKS = "/api/v1/telemetry/support-links/"
    }
}
