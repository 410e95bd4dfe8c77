/*
 * Drives the client side of an opt-in telemetry protocol for one installation: it registers a
 * P-256 key through a signed challenge, keeps consent in step with a signature-checked server
 * policy, validates and queues telemetry chunks, raw captures and repair feedback, and uploads
 * them later. Nearly every operation starts from state(), which loads or creates the persisted
 * LocalState, checks its key binding and migrates it to the current registry version. It ends by
 * writing a modified copy back through store, and the @Synchronized methods serialize these
 * read-modify-write cycles. Authenticated calls go through signed(), so they need register() to
 * have stored an installation id. Queue methods only validate and persist; the retry methods send
 * later, share one backoff time, and most of them first refresh consent.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Collaborators are injected: store persists the LocalState, signer holds the installation key and
 * signs requests, transport performs the HTTP exchanges, and registry decides which collectors,
 * versions and context ids are valid. policyKeys maps a policy's key_id to the root that must
 * verify its signature. preferPolicyV2 switches both the policy endpoint and the expected policy
 * schema. now is the clock for request timestamps, expiry checks and retry times, so tests can pin
 * it.
 */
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
        // Construction fails with IllegalArgumentException unless the version code is positive and
        // the registry version lies in 1..6, the same range the v2 policy checks accept for
        // registry versions.
        require(appVersionCode > 0 && registry.version in 1..6)
    }

    // Hashes the signer's SPKI-encoded public key with the same TelemetryWire.sha256 that
    // register() stores as publicKeySha256, so this value can be compared with the binding that
    // state() enforces.
    fun registrationKeyFingerprint(): String = TelemetryWire.sha256(signer.publicKeySpki)


    // Creates the recovery code that register() turns into a recovery verifier, so it only has
    // effect when called before registration. It throws once an installation id or a code already
    // exists, which makes the code single-use per installation. The 32 bytes come from
    // SecureRandom and are kept base64-encoded for recoveryPackageOnce and
    // requestDeletion(useRecovery = true).
    @Synchronized
    fun optInRecoveryCode() {
        val s = state()
        require(s.installationId == null && s.recoveryCodeBase64 == null)
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        store.write(s.copy(recoveryCodeBase64 = TelemetryWire.b64(bytes)))
    }

    // Hands out the installation id and recovery code at most once. It returns null before
    // registration, when no recovery code was created, or after an earlier call. The recoveryShown
    // flag is persisted before the pair is returned, so a caller that fails to display it cannot
    // get it again through this method.
    @Synchronized
    fun recoveryPackageOnce(): Pair<String, String>? {
        val s = state()
        val id = s.installationId ?: return null
        val code = s.recoveryCodeBase64 ?: return null
        if (s.recoveryShown) return null
        store.write(s.copy(recoveryShown = true))
        return id to code
    }

    // This is the shared gate for server responses. The status must equal statusCode exactly, so a
    // 200 where 201 is expected is rejected. The body may be at most 65,536 bytes before
    // TelemetryWire.strictObject parses it against the allowed and required key sets. When
    // optional is omitted it equals required, so both sets are the same. Failures surface as
    // exceptions, which the public callers turn into null, false or a deferred retry.
    private fun obj(response: WireResponse, statusCode: Int, required: Set<String>, optional: Set<String> = required): JsonObject {
        require(response.status == statusCode && response.body.size <= 65536)
        return TelemetryWire.strictObject(response.body, optional, required)
    }

    // Loads the persisted state for every operation. With nothing stored, it creates and writes a
    // fresh state for the current registry version. A stored state must have schema version 1 and,
    // once bound, the public key hash of this signer, otherwise the call throws. This ties queued
    // data and the installation id to the key that signs for them.
    private fun state(): LocalState {
        val existing = store.read() ?: return LocalState.fresh(registryVersion = registry.version).also(store::write)
        require(existing.schemaVersion == 1)
        require(existing.publicKeySha256 == null || existing.publicKeySha256 == TelemetryWire.sha256(signer.publicKeySpki))
        if (existing.registryVersion == registry.version) return existing
        // Registry versions only move forward: a state written by a newer registry makes every
        // call throw. On an upgrade, chunks queued under registry version 1 are discarded, while
        // those from version 2 or later are kept. For example, stored 3 with current 5 keeps the
        // pending list and rewrites the version to 5, but stored 1 with current 5 empties it.
        require(existing.registryVersion < registry.version)
        val compatible = if (existing.registryVersion == 1) emptyList() else existing.pending
        val migrated = existing.copy(registryVersion = registry.version, pending = compatible).closed()
        store.write(migrated)
        return migrated
    }

    // Derives the lookup key for an identity map so the raw source identifier is not used as the
    // key. It computes HMAC-SHA256, keyed with the installation's deletion secret, over the
    // domain, a NUL separator and the source key, then hashes the MAC again. The domain and
    // separator keep vehicle, adapter and module keys apart even when the source strings coincide.
    // Source keys must be non-blank and at most 256 characters.
    private fun localMappingKey(local: LocalState, domain: String, sourceKey: String): String {
        require(sourceKey.isNotBlank() && sourceKey.length <= 256)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(TelemetryWire.unb64(local.deletionSecretBase64), "HmacSHA256"))
        return TelemetryWire.sha256(mac.doFinal((domain + "\u0000" + sourceKey).toByteArray()))
    }

    // Returns a stable random id for a vehicle profile: the same id on every call with the same
    // profileId, and only for a registered installation with local normal opt-in. The first call
    // for a profile generates the id and persists it in vehicleIdentityMap under the HMAC key.
    // Later calls return the stored value without writing.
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
        // Without an adapter identifier, the source key falls back to the session generation and
        // transport type. For the same transport, generation 7 and generation 8 therefore map to
        // different keys and different instance ids.
        val source = profile.adapterIdentifier ?: "session:${profile.sessionGeneration}:${profile.transportType.name}"
        val key = localMappingKey(local, "adapter", source)
        local.adapterIdentityMap[key]?.let { return it }
        val generated = TelemetryWire.id()
        store.write(local.copy(adapterIdentityMap = local.adapterIdentityMap + (key to generated)))
        return generated
    }

    // Maps a module route within a vehicle to a stable random id, following the same
    // generate-once-and-persist pattern as the vehicle and adapter mappings.
    @Synchronized
    fun moduleInstanceIdFor(vehicleInstanceId: String?, moduleRoute: String): String {
        val local = state()
        // The vehicle id may be null; a present one must pass TelemetryWire.uuid4, because the let
        // yields false only for a present but rejected id. A null vehicle id is keyed under the
        // literal unknown, so all unbound modules with the same route share one id.
        require(local.localNormalOptIn && local.installationId != null && vehicleInstanceId?.let(TelemetryWire::uuid4) != false)
        val key = localMappingKey(local, "module", "${vehicleInstanceId ?: "unknown"}\u0000${moduleRoute}")
        local.moduleIdentityMap[key]?.let { return it }
        val generated = TelemetryWire.id()
        store.write(local.copy(moduleIdentityMap = local.moduleIdentityMap + (key to generated)))
        return generated
    }

    // Registers the installation once and returns its id. When an id is already stored, it returns
    // at once without network traffic. Otherwise it fetches a registration challenge, signs it
    // with the installation key, and posts the key, the proof, the key id and verifiers of the
    // local deletion secret and recovery code. Any failed check throws, and nothing is stored
    // until the server's 201 response has been validated.
    @Synchronized
    fun register(): String {
        var s = state()
        s.installationId?.let { return it }
        val challenge = obj(transport.request("GET", CHALLENGE), 200, setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"))
        // The challenge must be schema 1 with purpose registration, so a challenge issued for
        // consent or deletion is not accepted here.
        require(challenge.getValue("schema_version").jsonPrimitive.int == 1 && challenge.getValue("purpose").jsonPrimitive.content == "registration")
        val challengeId = challenge.getValue("challenge_id").jsonPrimitive.content
        val nonce = challenge.getValue("challenge").jsonPrimitive.content
        require(TelemetryWire.uuid4(challengeId) && nonce.length == 43)
        val publicKey = signer.publicKeySpki
        // The proof signature covers the challenge id, the nonce, the public key and the local key
        // id together.
        val proof = signer.sign(TelemetryWire.registrationMessage(challengeId, nonce, publicKey, s.keyId))
        val body = buildJsonObject {
            put("schema_version", 1); put("challenge_id", challengeId); put("public_key_p256_spki", TelemetryWire.b64(publicKey)); put("proof_signature", TelemetryWire.b64(proof))
            put("app_version_code", appVersionCode); put("key_id", s.keyId)
            put("deletion_verifier", TelemetryWire.verifier("DUI1-DELETE", TelemetryWire.unb64(s.deletionSecretBase64)))
            // The deletion and recovery verifiers are derived under distinct labels, so the same
            // bytes would give different verifiers for the two purposes. Without a recovery code,
            // the recovery_verifier field is sent with a JSON null value rather than left out.
            put("recovery_verifier", s.recoveryCodeBase64?.let { TelemetryWire.verifier("DUI1-RECOVER", TelemetryWire.unb64(it)) })
        }.toString().toByteArray()
        val created = obj(transport.request("POST", INSTALLATIONS, body), 201, setOf("schema_version", "installation_id", "key_id", "registered_at", "consent_state"))
        // The server must echo the local key id and report consent_state disabled, so a fresh
        // registration never starts with collection on.
        require(created.getValue("schema_version").jsonPrimitive.int == 1 && created.getValue("key_id").jsonPrimitive.content == s.keyId && created.getValue("consent_state").jsonPrimitive.content == "disabled")
        val id = created.getValue("installation_id").jsonPrimitive.content
        require(TelemetryWire.uuid4(id))
        // The installation id and the public key hash are stored together. From then on, state()
        // rejects any signer whose key hash differs.
        s = s.copy(installationId = id, publicKeySha256 = TelemetryWire.sha256(publicKey)).closed()
        store.write(s)
        return id
    }

    // Sends an authenticated request for the registered installation and throws if register() has
    // not stored an id. The signature covers the method, path, body, timestamp in epoch seconds,
    // installation id and request id. The body's SHA-256 travels in its own header. requestId
    // defaults to a fresh id, but retrying callers pass a stable one, such as an upload id or a
    // consent action id, so each attempt repeats it.
    private fun signed(method: String, path: String, body: ByteArray = ByteArray(0), requestId: String = TelemetryWire.id(), extra: Map<String, String> = emptyMap()): WireResponse {
        val local = state()
        val installationId = requireNotNull(local.installationId)
        val timestamp = now().epochSecond
        val bodyHash = TelemetryWire.sha256(body)
        val signed = signer.sign(TelemetryWire.signedMessage(method, path, body, timestamp, installationId, requestId))
        // Caller-supplied headers are added last, so for a duplicate name the extra value replaces
        // the computed one. The callers here only add Content-Encoding or Content-Type.
        return transport.request(method, path, body, mapOf(
            "ZenvoLor-Installation-ID" to installationId,
            "ZenvoLor-Key-ID" to local.keyId,
            "ZenvoLor-Timestamp" to timestamp.toString(),
            "ZenvoLor-Request-ID" to requestId,
            "ZenvoLor-Body-SHA256" to bodyHash,
            "ZenvoLor-Signature" to TelemetryWire.b64(signed),
        ) + extra)
    }

    // These are the endpoint paths, each with a trailing slash. CHALLENGE serves only
    // registration, while CHALLENGES serves consent and deletion challenges, with the purpose
    // given in the request body. POLICY_V2 is used only when preferPolicyV2 is set.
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

    // Downloads and verifies the consent policy but does not store it; readConsentStatus and
    // submitConsent copy what they need. It returns null on any failure: a wrong status or key
    // set, an unknown key_id, a bad signature, a wrong schema version, a policy outside its
    // validity window, a disabled schema version 1, a non-boolean flag, or an unknown disabled
    // collector.
    @Synchronized
    fun fetchPolicy(): JsonObject? {
        val state = store.read()
        // Rewrites any stored state in closed() form before the request. Unlike state(), this
        // never creates a state when none exists.
        if (state != null) store.write(state.closed())
        return try {
            val baseKeys = setOf(
                "schema_version","policy_version","issued_at","expires_at","collection_enabled","normal_signals_enabled",
                "compatibility_enabled","errors_enabled","repair_feedback_enabled","enhanced_raw_enabled",
                "disabled_collectors","disabled_schema_versions","consent_text_version","key_id","signature"
            )
            val keys = if (preferPolicyV2) baseKeys + setOf(
                "supported_contract_versions", "supported_registry_versions",
                "disabled_registry_versions", "disabled_collector_versions"
            ) else baseKeys
            val path = if (preferPolicyV2) POLICY_V2 else POLICY
            val policy = obj(transport.request("GET", path), 200, keys)
            val root = policyKeys[policy.getValue("key_id").jsonPrimitive.content] ?: return null
            // The signature covers the canonical form of every field except the signature itself.
            val signed = JsonObject(policy.filterKeys { it != "signature" })
            require(root.verify(TelemetryWire.canonical(signed).toByteArray(), TelemetryWire.unb64(policy.getValue("signature").jsonPrimitive.content)))
            // With preferPolicyV2 the policy must be schema 2 and carry four extra keys; otherwise
            // it must be schema 1. A policy from either endpoint that claims the other schema is
            // rejected.
            require(policy.getValue("schema_version").jsonPrimitive.int == if (preferPolicyV2) 2 else 1)
            if (preferPolicyV2) {
                // Under v2 the policy must list contract version 1 and this registry version as
                // supported, and must not disable this registry version. Each
                // disabled_collector_versions entry must be name:version, with a name of 1 to 40
                // lowercase letters or underscores and a version in 1..64. For example,
                // signal_sample:3 passes, while Signal:3 or signal_sample:65 makes the whole
                // policy invalid.
                require(fetchPolicyVersions(policy, "supported_contract_versions").contains(1))
                require(fetchPolicyVersions(policy, "supported_registry_versions").contains(registry.version))
                require(registry.version !in fetchPolicyVersions(policy, "disabled_registry_versions"))
                policy.getValue("disabled_collector_versions").jsonArray.forEach {
                    val parts = it.jsonPrimitive.content.split(":")
                    require(parts.size == 2 && parts[0].matches(Regex("[a-z_]{1,40}")) && parts[1].toIntOrNull() in 1..64)
                }
            }
            val issued = Instant.parse(policy.getValue("issued_at").jsonPrimitive.content)
            val expires = Instant.parse(policy.getValue("expires_at").jsonPrimitive.content)
            // The issue time may lie up to five minutes in the future to allow for clock skew.
            require(issued <= expires && issued <= now().plusSeconds(300) && expires > now())
            // Every body built here declares schema version 1, so a policy that disables it is
            // treated as unusable.
            policy.getValue("disabled_schema_versions").jsonArray.forEach { require(it.jsonPrimitive.int != 1) }
            listOf("collection_enabled","normal_signals_enabled","compatibility_enabled","errors_enabled","repair_feedback_enabled","enhanced_raw_enabled").forEach {
                require(policy.getValue(it).jsonPrimitive.booleanOrNull != null)
            }
            policy.getValue("disabled_collectors").jsonArray.forEach {
                val name = it.jsonPrimitive.content
                // Every disabled collector must be one the registry allows at version 1, with
                // enhanced_raw as the only exception. A policy naming an unknown collector is
                // therefore rejected as a whole rather than partly applied.
                require(registry.allows(name, 1) || name == "enhanced_raw")
            }
            policy
        } catch (_: Exception) { null }
    }
    // Reads a list of version numbers that must be distinct and each between 1 and 6.
    private fun fetchPolicyVersions(policy: JsonObject, key: String): Set<Int> {
        val values = policy.getValue(key).jsonArray.map { it.jsonPrimitive.int }
        // Duplicates or values outside 1..6 throw, which fetchPolicy turns into a rejected policy.
        // For example, [5, 5] or [7] fails, while [1, 6] yields the set {1, 6}.
        require(values.size == values.toSet().size && values.all { it in 1..6 })
        return values.toSet()
    }
    // Returns true only when a verified consent status was obtained and it authorizes normal
    // reporting; any failure during the refresh counts as false.
    @Synchronized fun refreshConsent(): Boolean = refreshConsentStatus()?.normalAuthorized == true
    @Synchronized fun refreshConsentStatus(): VerifiedConsentStatus? = readConsentStatus(null)
    // Combines the verified policy with the installation's consent record, fetched by a signed
    // request, and checks them against each other and the local state before persisting the
    // result. When expected is given, it must match the installation, revision and both grants
    // exactly; setConsentAndConfirm relies on this. On any failed check it returns null, and only
    // the closed() form of the state has been written.
    private fun readConsentStatus(expected: ConsentAcknowledgment?): VerifiedConsentStatus? {
        val closed = state().closed()
        store.write(closed)
        val identity = closed.installationId ?: return null
        return try {
            val policy = fetchPolicy() ?: return null
            val consent = obj(signed("GET", "/api/v1/telemetry/installations/$identity/consent/"), 200, setOf("schema_version","installation_id","consent_revision","normal_granted","enhanced_granted","normal_authorized","enhanced_authorized","collection_enabled","policy_version","consent_text_version"))
            require(consent.getValue("schema_version").jsonPrimitive.int == 1 && consent.getValue("installation_id").jsonPrimitive.content == identity)
            // Consent is accepted only when the server's record refers to the same policy version
            // and consent text version as the freshly verified policy.
            require(consent.getValue("policy_version").jsonPrimitive.int == policy.getValue("policy_version").jsonPrimitive.int)
            require(consent.getValue("consent_text_version").jsonPrimitive.int == policy.getValue("consent_text_version").jsonPrimitive.int)
            val revision = consent.getValue("consent_revision").jsonPrimitive.int
            val normal = consent.getValue("normal_granted").jsonPrimitive.boolean
            val enhanced = consent.getValue("enhanced_granted").jsonPrimitive.boolean
            // The revision must not fall below the stored one, enhanced may not be granted without
            // normal, and after a local withdrawal the server may report no grant at all. For
            // example, a stored revision 5 with a server revision 4 rejects the response.
            require(revision >= 0 && revision >= (closed.consentRevision ?: 0) && !(enhanced && !normal) && !(closed.localWithdrawal && (normal || enhanced)))
            if (expected != null) {
                require(identity == expected.installationId && revision == expected.revision && normal == expected.normal && enhanced == expected.enhanced)
            }
            // Collection needs both the policy and the consent record to enable it. Normal
            // reporting also needs local opt-in, no local withdrawal, and the server's
            // normal_authorized and normal_granted.
            val collection = policy.getValue("collection_enabled").jsonPrimitive.boolean && consent.getValue("collection_enabled").jsonPrimitive.boolean
            val normalAuthorized = collection && closed.localNormalOptIn && !closed.localWithdrawal && consent.getValue("normal_authorized").jsonPrimitive.boolean && consent.getValue("normal_granted").jsonPrimitive.boolean
            // Builds the effective disabled-collector set from several sources: the policy's named
            // collectors; under v2, the collector of each disabled name:version pair that the
            // registry allows at that version; and a fixed group for each flag that is off. For
            // example, compatibility_enabled false adds vehicle_assertion, adapter_observation and
            // connection_health. The queue and retry methods check collector ids against this set.
            val disabled = policy.getValue("disabled_collectors").jsonArray.map { it.jsonPrimitive.content }.toSet() + (if (preferPolicyV2) policy.getValue("disabled_collector_versions").jsonArray.map { it.jsonPrimitive.content.split(":") }.filter { registry.allows(it[0], it[1].toInt()) }.map { it[0] }.toSet() else emptySet()) +
                (if (policy.getValue("compatibility_enabled").jsonPrimitive.boolean) emptySet() else setOf("vehicle_assertion","adapter_observation","connection_health")) +
                (if (policy.getValue("normal_signals_enabled").jsonPrimitive.boolean) emptySet() else setOf("signal_sample")) +
                (if (policy.getValue("errors_enabled").jsonPrimitive.boolean) emptySet() else setOf("internal_error")) +
                (if (policy.getValue("repair_feedback_enabled").jsonPrimitive.boolean) emptySet() else setOf("repair_outcome"))
            // Enhanced authorization is derived from normal authorization plus local enhanced
            // opt-in, the server's enhanced_authorized and the policy's enhanced_raw_enabled.
            // Queued enhanced captures survive only while the server reports both grants;
            // otherwise pendingEnhanced is cleared.
            val next = closed.copy(
                policyVersion = policy.getValue("policy_version").jsonPrimitive.int,
                policyExpiresAt = policy.getValue("expires_at").jsonPrimitive.content,
                disabledCollectors = disabled,
                consentTextVersion = policy.getValue("consent_text_version").jsonPrimitive.int,
                consentRevision = revision,
                normalGranted = normal,
                enhancedGranted = enhanced,
                normalAuthorized = normalAuthorized,
                enhancedAuthorized = normalAuthorized && closed.localEnhancedOptIn && consent.getValue("enhanced_authorized").jsonPrimitive.boolean && policy.getValue("enhanced_raw_enabled").jsonPrimitive.boolean,
                collectionEnabled = collection,
                pendingEnhanced = if (consent.getValue("enhanced_granted").jsonPrimitive.boolean && consent.getValue("normal_granted").jsonPrimitive.boolean) closed.pendingEnhanced else emptyList()
            )
            store.write(next)
            VerifiedConsentStatus(
                installationId = identity,
                consentRevision = revision,
                normalGranted = normal,
                enhancedGranted = enhanced,
                normalAuthorized = next.normalAuthorized,
                enhancedAuthorized = next.enhancedAuthorized,
                collectionEnabled = next.collectionEnabled
            )
        } catch (_: Exception) { null }
    }
    // Submits a consent change and returns whether the server acknowledged it. After enabling or
    // keeping consent it refreshes the verified status, but the refresh result does not affect the
    // return value. After a withdrawal, no refresh is made.
    @Synchronized fun setConsent(normal: Boolean, enhanced: Boolean): Boolean {
        val ack = submitConsent(normal, enhanced) ?: return false
        if (!ack.withdrawing) refreshConsent()
        return true
    }

    // Works like setConsent, but returns the verified status only if a fresh read matches the
    // acknowledged installation, revision and grants; otherwise it returns null.
    @Synchronized fun setConsentAndConfirm(normal: Boolean, enhanced: Boolean): VerifiedConsentStatus? {
        val ack = submitConsent(normal, enhanced) ?: return null
        return readConsentStatus(ack)
    }

    // Records the user's choice both locally and on the server. Asking for enhanced without normal
    // throws IllegalArgumentException before the try, so that case is not turned into null.
    // Otherwise the result is null when the installation is unregistered or any step fails.
    private fun submitConsent(normal: Boolean, enhanced: Boolean): ConsentAcknowledgment? {
        require(!enhanced || normal)
        var current = state()
        val installationId = current.installationId ?: return null
        // withdrawn is true when normal is turned off or a granted enhanced consent is turned off;
        // changed is true when either grant is newly turned on. Going from normal-only to both
        // gives changed true and withdrawn false. Going from both to normal-only gives withdrawn
        // true and changed false, so no policy fetch or challenge follows.
        val withdrawn = !normal || (current.enhancedGranted && !enhanced)
        val changed = normal && !current.normalGranted || enhanced && !current.enhancedGranted
        if (withdrawn) {
            // A withdrawal is applied and persisted locally before any network call, so it holds
            // even if the server request then fails.
            current = current.withdrawn(normal, enhanced)
            store.write(current)
        }
        return try {
            // A body saved by an earlier unfinished attempt is reused only when it carries the
            // same two grants. A different choice builds a new body with a new action id.
            val pendingBody = current.pendingConsentBody?.let { TelemetryWire.unb64(it) }
            val pending = pendingBody
                ?.let { TelemetryWire.json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonObject }
            val pendingMatches = pending != null &&
                pending["normal_reporting_v1"]?.jsonPrimitive?.boolean == normal &&
                pending["enhanced_diagnostics_v1"]?.jsonPrimitive?.boolean == enhanced
            // The policy is fetched only when something is being newly granted. If that fetch
            // fails, the submission is abandoned, unless a matching saved body exists; that body
            // is then sent as it is.
            val policy = if (changed) fetchPolicy() else null
            if (changed && policy == null && !pendingMatches) return null
            // Versions come from the fresh policy, else from the stored state, else 1, so a
            // withdrawal needs no policy fetch before its PUT.
            val policyVersion = policy?.getValue("policy_version")?.jsonPrimitive?.int
                ?: current.policyVersion ?: 1
            val textVersion = policy?.getValue("consent_text_version")?.jsonPrimitive?.int
                ?: current.consentTextVersion ?: 1
            // Newly granting consent requires a consent_enable challenge, obtained by a signed
            // request, whose id goes into the new body. Withdrawals get no challenge, and resent
            // bodies keep whatever they already contain.
            val challengeId = if (changed && !pendingMatches) {
                obj(
                    signed(
                        "POST",
                        CHALLENGES,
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
            // The exact bytes are saved before the PUT. If the response is lost, a later call with
            // the same choice resends them with the same action id as the request id.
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
            // For a resent body, the server must echo the text version stored in that body, which
            // can differ from the current policy's.
            val acknowledgedTextVersion = if (pendingMatches) {
                pending!!.getValue("consent_text_version").jsonPrimitive.int
            } else {
                textVersion
            }
            require(response.getValue("schema_version").jsonPrimitive.int == 1)
            require(response.getValue("consent_text_version").jsonPrimitive.int == acknowledgedTextVersion)
            val previousRevision = current.consentRevision ?: 0
            // The revision must be in 1..65535 and not below the stored one, and it must strictly
            // increase for a new body. With a stored revision 4, a new body needs 5 or more, while
            // a resent body may also be acknowledged with 4.
            require(revision in 1..65535 && revision >= previousRevision && (pendingMatches || revision > previousRevision))
            // On success the grants and revision are stored and the saved body is cleared. state()
            // is read again rather than reusing current, so fields written since current was taken
            // are kept.
            store.write(
                state().copy(
                    consentRevision = revision,
                    normalGranted = normal,
                    enhancedGranted = enhanced,
                    pendingConsentBody = null,
                ),
            )
            ConsentAcknowledgment(
                installationId,
                revision,
                normal,
                enhanced,
                withdrawn,
            )
        } catch (_: Exception) {
            null
        }
    }

    // Asks the server to delete this installation's data. Consent is withdrawn locally and
    // persisted first, so collection stops even if the request fails or the installation was never
    // registered, in which case it returns false. The challenge and delete calls are unsigned. The
    // proof is the raw deletion secret or, with useRecovery, the recovery code, whose verifiers
    // register() sent.
    @Synchronized
    fun requestDeletion(useRecovery: Boolean = false): Boolean {
        val withdrawn = state().withdrawn(false, false)
        store.write(withdrawn)
        val installationId = withdrawn.installationId ?: return false
        return try {
            val challengeId = obj(
                transport.request(
                    "POST",
                    CHALLENGES,
                    buildJsonObject {
                        put("schema_version", 1)
                        put("purpose", "deletion")
                        put("installation_id", installationId)
                    }.toString().toByteArray(),
                ),
                200,
                setOf("schema_version", "challenge_id", "challenge", "expires_at", "purpose"),
            ).getValue("challenge_id").jsonPrimitive.content
            // With useRecovery but no stored recovery code, requireNotNull throws inside the try
            // and the method returns false.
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
            // After acceptance, both secrets are dropped from local state and the status token is
            // kept. A stored token then blocks support raw uploads, support links, repair lookups
            // and repair feedback.
            store.write(
                withdrawn.copy(
                    deletionSecretBase64 = "",
                    recoveryCodeBase64 = null,
                    deletionStatusToken = accepted.getValue("status_token").jsonPrimitive.content,
                ).closed(),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    // Requests deletion for any installation from its id and recovery code, without reading or
    // writing local state. It returns the server's status token, or null.
    fun requestRecoveryDeletion(installationId: String, recoveryCode: String): String? {
        if (!TelemetryWire.uuid4(installationId)) return null
        val decoded = try {
            TelemetryWire.unb64(recoveryCode)
        } catch (_: Exception) {
            return null
        }
        // The code must decode to exactly 32 bytes and re-encode to the identical string, so only
        // the canonical encoding is sent. A decoding error also yields null.
        if (decoded.size != 32 || TelemetryWire.b64(decoded) != recoveryCode) return null
        return try {
            val challengeId = obj(
                transport.request(
                    "POST",
                    CHALLENGES,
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

    // Polls deletion progress with the token stored by requestDeletion. It returns null when the
    // installation is unregistered or no deletion was accepted.
    fun deletionStatus(): JsonObject? {
        val current = state()
        val installationId = current.installationId ?: return null
        val token = current.deletionStatusToken ?: return null
        return deletionStatus(installationId, token)
    }

    // The id must pass uuid4 and the token must be 43 characters, or null is returned without a
    // request. The token travels in a header, not in the URL. The response must contain the seven
    // listed keys and may also carry completed_at; any failure gives null.
    fun deletionStatus(id: String, token: String): JsonObject? {
        if (!TelemetryWire.uuid4(id) || token.length != 43) return null
        return try {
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


  // Queues a one-event chunk from the environment collector with fixed app data, under the same
  // consent, policy-expiry and disabled-collector checks as queueTimedChunk. Unlike
  // queueTimedChunk, it never evicts queued chunks, and it leaves the collector ids and priority
  // of the queue entry to the QueuedChunk defaults.
  @Synchronized
  fun queueSyntheticChunk(sessionId: String, sequence: Int, elapsedMs: Long, priorDigest: String?, finalChunk: Boolean): String {
    val current = state()
    require(
      current.normalAuthorized &&
        current.localNormalOptIn &&
        current.collectionEnabled &&
        !current.localWithdrawal &&
        current.installationId != null &&
        !current.disabledCollectors.contains("environment") &&
        current.policyExpiresAt?.let { Instant.parse(it).isAfter(now()) } == true,
    )
    // elapsedMs must stay below Long.MAX_VALUE because the chunk's end time is elapsedMs + 1.
    require(TelemetryWire.uuid4(sessionId) && sequence >= 0 && elapsedMs >= 0 && elapsedMs < Long.MAX_VALUE)
    // Chunks of a session form a chain: sequence 0 has no prior digest, and every later sequence
    // must give a 64-hex-digit digest. Passing a digest with sequence 0, or none with sequence 3,
    // throws.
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
        put("registry_version", registry.version)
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
      // The payload digest covers only the canonical form of the events array, so it does not
      // depend on the surrounding chunk fields.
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
    // The queue holds at most 32 chunks and 2 MiB in total. With 31 queued chunks totalling
    // 1,992,294 bytes, a 153,600-byte body brings the total to 2,145,894, above 2,097,152, so the
    // call throws without writing.
    val queuedSize = current.pending.size
    val queuedBytes = current.pending.sumOf { it.body().size.toLong() } + body.size
    require(queuedSize < 32 && queuedBytes <= 2L * 1024L * 1024L)
    store.write(
      current.copy(
        pending = current.pending + QueuedChunk(
          uploadId = chunkId,
          bodyBase64 = TelemetryWire.b64(body),
          bodySha256 = TelemetryWire.sha256(body),
          sessionId = sessionId,
          sequence = sequence,
        ),
      ),
    )
    return chunkId
  }

  // Queues a repair action as its own one-event chunk bound to a vehicle and returns the handle
  // recorded for it. The episode id must be a version 5 UUID, and the component and action ids
  // must be registry context ids. An optional episode session must be one of the recent sessions.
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
    // The event id is created here rather than in queueTimedChunk, so the resulting repair source
    // can be found again by it. The chunk is sequence 0 and final, with a separately generated id
    // as its session id.
    val eventId = TelemetryWire.id()
    val event = TimedEvent(
      0,
      LowVolumeEvent.RepairAction(componentId, actionId, episodeId, issueResult, dtcReturnStatus),
      TelemetryWire.id(),
    )
    queueTimedChunk(eventId, 0, listOf(event), priorDigest = null, finalChunk = true, vehicleInstanceId = vehicleInstanceId)
    // queueTimedChunk appends the handle to repairSources and keeps only the last eight, so the
    // just-added handle is present. The episode session is then attached and the entry replaced in
    // place.
    val handle = requireNotNull(state().repairSources.lastOrNull { it.sourceEventId == event.eventId })
      .copy(episodeSessionId = episodeSessionId)
    val current = state()
    store.write(
      current.copy(
        repairSources = state().repairSources.map { if (it.sourceEventId == event.eventId) handle else it },
      ),
    )
    return handle
  }

    // Asks the server which repair episodes, sources and scans it holds for up to 20 of this
    // device's recent sessions. Input is checked locally before any request. The consent refresh
    // then costs a policy request and a consent request before the lookup itself. The result is
    // all-or-nothing: one malformed episode, source or scan returns null for the whole response.
    @Synchronized
    fun lookupRepairEvidence(sessionIds: List<String>): RepairEvidence? {
        val state = state()
        val builtIn = registry.version >= 6
        // Local input is checked before anything is sent.
        if (!builtIn || sessionIds.isEmpty() || sessionIds.size > 20 || sessionIds.distinct().size != sessionIds.size ||
            sessionIds.any { !TelemetryWire.uuid4(it) || it !in state.recentSessions }
        ) return null
        // refreshConsent rewrites the stored state, so the disabled collectors are read again from
        // state() instead of the earlier snapshot.
        if (!state.localNormalOptIn || state.deletionStatusToken != null || !refreshConsent() || state().disabledCollectors.contains("repair_outcome")) return null
        return try {
            val requestId = TelemetryWire.id()
            // The same request id goes into the body and serves as the signed request id.
            val body = buildJsonObject { put("contract_version", 2); put("installation_id", requireNotNull(state().installationId)); put("request_id", requestId); put("session_ids", JsonArray(sessionIds.map { JsonPrimitive(it) })) }
                .toString().toByteArray()
            val response = signed("POST", REPAIR_EVIDENCE, body, requestId)
            val top = try { setOf("contract_version", "episodes", "repair_sources", "scans") } catch (_: Exception) { return null }
            // The four listed top-level keys are all required and no others are allowed. Each
            // nested object must likewise have exactly its listed keys.
            val payload = obj(response, 200, top)
            require(payload.getValue("contract_version").jsonPrimitive.int == 2)
            val episodes = payload.getValue("episodes").jsonArray
            // At most 32 episodes, 32 sources and 64 scans are accepted, and every item must refer
            // to one of the requested sessions.
            require(episodes.size <= 32)
            val eligible = episodes.map { element ->
                val obj = element.jsonObject
                require(obj.keys == setOf("episode_id", "session_id", "vehicle_instance_id", "trigger_type"))
                RepairEpisode(
                    obj.getValue("episode_id").jsonPrimitive.content,
                    obj.getValue("session_id").jsonPrimitive.content,
                    obj.getValue("vehicle_instance_id").jsonPrimitive.content,
                    obj.getValue("trigger_type").jsonPrimitive.content,
                ).also {
                    // Episode ids must parse as version 5 UUIDs. An unparsable id throws from
                    // UUID.fromString and rejects the whole response.
                    require(UUID.fromString(it.episodeId).version() == 5 && it.sessionId in sessionIds && TelemetryWire.uuid4(it.vehicleInstanceId) && it.triggerType in setOf("dtc_appearance", "dtc_change", "dtc_return", "misfire_burst", "signal_abnormality", "module_scan_failure", "service_failure", "communication_degradation", "connection_degradation", "zenvolor_crash", "internal_error", "client_episode_marker"))
                }
            }
            val sources = payload.getValue("repair_sources").jsonArray
            require(sources.size <= 32)
            RepairEvidence(
                eligible,
                sources.map { element ->
                    val source = element.jsonObject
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
                        // A scan may lack a vehicle id and a DTC code. A present code must be P,
                        // B, C or U, then a digit 0 to 3, then three uppercase hex digits, so
                        // P0301 passes while p0301 or P4301 fails.
                        require(
                            it.sessionId in sessionIds &&
                            TelemetryWire.uuid4(it.eventId) &&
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

    // Spaces the events one millisecond apart from startElapsedMs; for example, start 1,000 with
    // three events gives 1,000, 1,001 and 1,002. Event ids stay null, so each gets a fresh id when
    // the chunk is built. No explicit vehicle or adapter id is passed, so the body uses any ids
    // found in the events.
    @Synchronized
    fun queueLowVolumeChunk(sessionId: String, sequence: Int, startElapsedMs: Long, observations: List<LowVolumeEvent>, priorDigest: String? = null, finalChunk: Boolean = true) = queueTimedChunk(sessionId, sequence, observations.mapIndexed { index, event -> TimedEvent(startElapsedMs + index, event) }, priorDigest, finalChunk, null, null)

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
        // Checks run in this order: installation and consent, policy expiry, chunk shape,
        // collectors and identity binding, then each event against the registry. Any failure
        // throws IllegalArgumentException before the single write at the end.
        val state = state()
        require(state.installationId != null)
        require(state.localNormalOptIn && state.normalAuthorized && state.collectionEnabled && !state.localWithdrawal)
        require(state.policyExpiresAt?.let { Instant.parse(it).isAfter(now()) } == true)
        require(TelemetryWire.uuid4(sessionId) && sequence >= 0)
        require(observations.isNotEmpty() && observations.size <= 64)
        // The first event must not be negative and the last must be below Long.MAX_VALUE, because
        // end_elapsed_ms is the last time plus one. With the non-decreasing order checked next,
        // this bounds every event.
        require(observations.first().elapsedMs >= 0 && observations.last().elapsedMs < Long.MAX_VALUE)
        require(observations.zipWithNext().all { it.first.elapsedMs <= it.second.elapsedMs })
        // This is the same chain rule as in queueSyntheticChunk: a prior digest is given exactly
        // when the sequence is above 0.
        require((sequence == 0) == (priorDigest == null))
        require(priorDigest == null || priorDigest.matches(Regex("[0-9a-f]{64}")))
        val collectorIds = observations.map { it.event.collectorId }.toSet()
        // One event from a disabled collector rejects the whole chunk, not just that event.
        require(collectorIds.none { it in state.disabledCollectors })
        val boundVehicles = observations
            .mapNotNull { (it.event as? LowVolumeEvent.VehicleAssertion)?.vehicleInstanceId }
            .toSet()
        val boundAdapters = observations
            .mapNotNull { (it.event as? LowVolumeEvent.Adapter)?.adapterInstanceId }
            .toSet()
        // A chunk may describe at most one vehicle and one adapter. When both an explicit id and
        // an id in the events exist, they must be equal. For example, a vehicle assertion for
        // vehicle A with vehicleInstanceId B throws, while either one alone is accepted.
        require(boundVehicles.size <= 1 && boundAdapters.size <= 1)
        require(vehicleInstanceId == null || TelemetryWire.uuid4(vehicleInstanceId))
        require(adapterInstanceId == null || TelemetryWire.uuid4(adapterInstanceId))
        require(boundVehicles.isEmpty() || vehicleInstanceId == null ||
            boundVehicles.single() == vehicleInstanceId)
        require(boundAdapters.isEmpty() || adapterInstanceId == null ||
            boundAdapters.single() == adapterInstanceId)
        observations.forEach { observation ->
            val event = observation.event
            // Each event's collector and collector version must be allowed by the registry before
            // its type-specific rules apply.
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
                        // A valid signal sample needs a finite value and a unit that the registry
                        // accepts together with the signal, protocol and address class. Any other
                        // quality must carry neither value nor unit and only requires the signal
                        // to be known.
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
        // Priority is 2 if any internal error in the chunk is a crash, 1 if the errors are all
        // non-crash, and 0 without errors. A chunk with one warning and one fatal error gets 2.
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
                // An event id supplied by the caller is kept, which the repair source handle
                // relies on; otherwise a new one is generated.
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
            // The chunk covers the half-open range from the first event to one past the last. For
            // example, events at 1,000 and 1,002 give start 1,000 and end 1,003.
            put("end_elapsed_ms", observations.last().elapsedMs + 1)
            put("payload_digest", TelemetryWire.sha256(
                TelemetryWire.canonical(eventsArray).toByteArray(Charsets.UTF_8),
            ))
            put("prior_chunk_digest", priorDigest)
            put("final_chunk", finalChunk)
            if (finalChunk) put("expected_last_sequence", sequence)
            put("events", eventsArray)
        }
        val body = buildJsonObject {
            put("schema_version", 1)
            put("client_upload_id", chunkId)
            put("installation_id", state.installationId)
            // Ids found in the events take precedence over the explicit parameters. Since both
            // must agree when present, this only matters when one of them is missing.
            val vehicle = boundVehicles.singleOrNull() ?: vehicleInstanceId
            vehicle?.let { put("vehicle_instance_id", it) }
            val adapter = boundAdapters.singleOrNull() ?: adapterInstanceId
            adapter?.let { put("adapter_instance_id", it) }
            put("app_version_code", appVersionCode)
            put("consent_text_version", requireNotNull(state.consentTextVersion))
            put("chunk", chunk)
        }
        val wire = body.toString().toByteArray(Charsets.UTF_8)
        TelemetryWire.validateTree(TelemetryWire.json.parseToJsonElement(String(wire, Charsets.UTF_8)))
        require(wire.size <= 16777216)
        var queue = state.pending.toMutableList()
        var evicted = 0
        fun bytes(value: List<QueuedChunk>) = value.sumOf { it.body().size.toLong() }
        // Error chunks may evict queued chunks of lower priority to make room.
        while ((queue.size >= 32 ||
                bytes(queue) + wire.size > 2097152L) && guaranteedPriority > 0
        ) {
            // Each pass removes the oldest queued chunk of strictly lower priority. For example,
            // with 32 queued priority-0 chunks, a crash chunk removes the first one and then fits.
            // A chunk without errors never evicts anything, and a crash chunk cannot evict another
            // crash chunk.
            val candidate = queue.indexOfFirst { it.priority < guaranteedPriority }
            if (candidate < 0) break
            queue.removeAt(candidate)
            evicted++
        }
        // If eviction could not make room, the chunk is rejected. No evictions are stored, because
        // the write below never happens.
        require(queue.size < 32 &&
            bytes(queue) + wire.size <= 2097152L)
        // A repair source handle is recorded only when the chunk holds exactly one repair action.
        // That event must have an explicit event id and the call must pass vehicleInstanceId,
        // otherwise requireNotNull throws.
        val repair = observations.singleOrNull { it.event is LowVolumeEvent.RepairAction }?.let { accepted ->
            val event = accepted.event as LowVolumeEvent.RepairAction
            RepairSourceHandle(
                sessionId = sessionId,
                sourceEventId = requireNotNull(accepted.eventId),
                vehicleInstanceId = requireNotNull(vehicleInstanceId),
                episodeId = event.selectedEpisodeId,
                componentId = event.componentId, actionId = event.actionId,
                issueResult = event.issueResult, dtcReturnStatus = event.dtcReturnStatus,
            )
        }
        queue.add(QueuedChunk(chunkId, TelemetryWire.b64(wire), TelemetryWire.sha256(wire),
            sessionId, sequence, collectorIds, guaranteedPriority))
        // repairSources keeps only the newest eight handles, and the evicted counter stops at
        // 1,000,000.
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

    // Uploads queued chunks one at a time, newest first, and returns how many the server accepted.
    // Nothing happens before the shared nextRetryAt. If the consent refresh fails, a backoff is
    // scheduled only when chunks are queued and local opt-in is still on, so an empty queue does
    // not delay the other retry methods.
    @Synchronized
    fun retryPending(): Int {
        val nextRetryAt = store.read()?.nextRetryAt
        // An unreadable retry time counts as "not yet due".
        if (nextRetryAt != null && runCatching { Instant.parse(nextRetryAt).isAfter(now()) }.getOrDefault(true)) {
            return 0
        }
        if (!refreshConsent()) {
            val latest = store.read()
            if (latest != null && latest.pending.isNotEmpty() && latest.localNormalOptIn) {
                deferRetry(null)
            }
            return 0
        }
        var sent = 0
        for (chunk in state().pending.reversed()) {
            val current = state()
            // Consent is re-read for each chunk because every accepted upload rewrites the state.
            // Losing authorization, local opt-in or collection stops the loop, while a chunk whose
            // collectors are now disabled is skipped and stays queued.
            if (!current.normalAuthorized || !current.localNormalOptIn || !current.collectionEnabled) break
            if (chunk.collectorIds.any { it in current.disabledCollectors }) continue
            val body = chunk.body()
            // The stored hash is checked before the try block, so a body that no longer matches
            // its hash makes the whole call throw instead of deferring.
            require(TelemetryWire.sha256(body) == chunk.bodySha256)
            try {
                // The body is gzipped before signing, so the signature and the body hash header
                // cover the compressed bytes. The upload id serves as the request id, so each
                // attempt for the same chunk repeats it.
                val response = signed(
                    "POST", BATCHES, TelemetryWire.gzip(body),
                    chunk.uploadId, mapOf("Content-Encoding" to "gzip"),
                )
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
                    require(json.getValue("client_upload_id").jsonPrimitive.content == chunk.uploadId)
                    // Both accepted and canonicalized count as delivered, and the receipt must
                    // name this chunk's upload id.
                    require(json.getValue("status").jsonPrimitive.content in setOf("accepted", "canonicalized"))
                    // The recent session list is recomputed from this chunk's session, the current
                    // list and the repair sources. Repair lookups, repair feedback and support
                    // links accept only sessions from this list.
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
                            lastUploadReceipt = runCatching { LocalUploadReceipt.fromJson(json) }.getOrNull(),
                        )
                    )
                    sent++
                    continue
                }
                // Any other status schedules a retry with the response's retryAfterSeconds, if
                // any. Both failure paths reach the break below, so one failed chunk ends the run.
                deferRetry(response.retryAfterSeconds)
            } catch (e: Exception) {
                deferRetry(null)
            }
            break
        }
        return sent
    }

    // Schedules the next attempt for all four retry methods, which share nextRetryAt and
    // retryAttempts. With no stored state it does nothing.
    private fun deferRetry(serverSeconds: Long?) {
        val current = store.read() ?: return
        val attempts = (current.retryAttempts + 1).coerceAtMost(16)
        // Exponential backoff from 30 s, capped at six hours; a server hint overrides it.
        val backoff = (30L shl (attempts - 1).coerceAtMost(9)).coerceAtMost(21_600L)
        // Without a server value, the delay doubles from 30 s: attempt 1 waits 30 s, attempt 2
        // waits 60 s and attempt 5 waits 480 s. From attempt 10 on, the shift stays at 9, giving
        // 15,360 s. A server value is clamped to 1..21,600 s, so 0 becomes 1 and 86,400 becomes
        // 21,600.
        val delay = (serverSeconds ?: backoff).coerceIn(1L, 21_600L)
        store.write(
            current.copy(
                nextRetryAt = now().plusSeconds(delay).toString(),
                retryAttempts = attempts,
            )
        )
    }

    // Queues one raw enhanced-diagnostics capture as a ready-to-send multipart body, with a JSON
    // manifest part and a binary artifact part. It requires both local opt-ins, both server
    // authorizations, collection, an unexpired policy and an enabled enhanced_raw collector. The
    // manifest carries the artifact's hash and length, and the queue entry keeps the content type
    // with its boundary for the upload.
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
        require(
            policyExpiresAt != null && Instant.parse(policyExpiresAt) > now() &&
                registry.contextId("reason_id", 1) && registry.contextId("protocol_id", exchange.protocolId)
        )
        val artifact = EnhancedRawCapture.encode(exchange, elapsedMs)
        // At most four captures can be queued: an artifact over 64 KiB, or a call with four
        // already pending, throws.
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
        // The boundary is built from a fresh id with its hyphens removed, so each body gets its
        // own.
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
        // The whole body may be at most 128 KiB, and the enhanced queue at most 256 KiB including
        // it. For example, three queued bodies of 80 KiB leave room for 16 KiB.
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

    // Uploads queued enhanced captures oldest first, gated by the same shared retry time. Unlike
    // retryPending, a failed consent refresh always schedules a backoff, even when nothing is
    // queued.
    @Synchronized
    fun retryEnhanced(): Int {
        val nextRetryAt = store.read()?.nextRetryAt
        // An unreadable retry time counts as "not yet due".
        if (nextRetryAt != null && runCatching { Instant.parse(nextRetryAt).isAfter(now()) }.getOrDefault(true)) {
            return 0
        }
        if (!refreshConsent()) {
            deferRetry(null)
            return 0
        }
        var sent = 0
        // The loop stops once enhanced authorization, local enhanced opt-in or the enhanced_raw
        // collector is lost, and the remaining captures stay queued.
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
                    // The server must echo the artifact hash, not the body hash, as payload_digest
                    // and report status quarantined. Anything else defers a retry and ends the
                    // run.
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

    // Queues a raw capture for a support authorization rather than for consent-based collection.
    // It needs registration, no accepted deletion, and an authorization that expires within the
    // next 15 minutes, but no opt-in or consent. The multipart body and size limits follow
    // queueEnhancedExchange, and the authorization expiry is stored for retrySupportRaw.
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
        // The expiry must lie after now and no later than now plus 900 s. For example, at 10:00 an
        // expiry of 10:15 is accepted and 10:16 is not.
        require(s.installationId != null && s.deletionStatusToken == null &&
            TelemetryWire.uuid4(authorizationId) && TelemetryWire.uuid4(sessionId) &&
            authorizationExpiresAt > now() && authorizationExpiresAt <= now().plusSeconds(15 * 60) &&
            registry.contextId("reason_id", 1) &&
            registry.contextId("protocol_id", exchange.protocolId)
        )
        val artifact = EnhancedRawCapture.encode(exchange, elapsedMs)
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
        // Writes one multipart part; only the last part is followed by the closing boundary.
        fun part(name: String, type: String, bytes: ByteArray, final: Boolean = false) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\nContent-Type: $type\r\n\r\n".toByteArray())
            body.write(bytes)
            body.write(if (final) "\r\n--$boundary--\r\n".toByteArray() else "\r\n".toByteArray())
        }
        part("manifest", "application/json", manifest)
        part("artifact", "application/octet-stream", artifact, true)
        val bytes = body.toByteArray()
        val pending = s.pendingSupportRaw.sumOf { it.body().size } + bytes.size
        require(bytes.size <= 128 * 1024 && pending <= 256 * 1024)
        store.write(s.copy(pendingSupportRaw = s.pendingSupportRaw + QueuedSupportRaw(
            uploadId, TelemetryWire.b64(bytes), TelemetryWire.sha256(bytes), "multipart/form-data; boundary=$boundary",
            TelemetryWire.sha256(artifact), authorizationExpiresAt.toString()
        )))
        return uploadId
    }

    // Clears only the support raw queue and leaves everything else as it is. With no stored state
    // it does nothing and, unlike state(), creates none.
    @Synchronized
    fun cancelSupportRaw() {
        store.read()?.let { store.write(it.copy(pendingSupportRaw = emptyList())) }
    }

    // Queues the user's verdict on a repair for later upload and links it to the matching repair
    // source. It requires registry version 6 or later, normal consent and collection, no accepted
    // deletion, an enabled repair_outcome collector and an unexpired policy. At most eight
    // feedback items can be queued.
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
        require(registry.version >= 6 && s.installationId != null &&
            s.localNormalOptIn && s.normalAuthorized && s.collectionEnabled &&
            !s.localWithdrawal && s.deletionStatusToken == null &&
            "repair_outcome" !in s.disabledCollectors &&
            s.policyExpiresAt?.let { Instant.parse(it) > now() } == true)
        // All referenced sessions must be among the recent sessions. Later scan ids and later scan
        // refs are each limited to 32 distinct entries.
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
            put("later_scan_event_ids", JsonArray(laterScanEventIds.map(::JsonPrimitive)))
            if (laterScanRefs.isNotEmpty()) put("later_scan_refs", buildJsonArray {
                laterScanRefs.forEach { add(buildJsonObject { put("session_id", it.first); put("event_id", it.second) }) }
            })
            supersedesFeedbackId?.let { put("supersedes_feedback_id", it) }
        }
        // The feedback object is wrapped together with the artifact and episode ids, and the
        // serialized payload is limited to 16 KiB.
        val payload = buildJsonObject { put("contract_version", 2); put("artifact_id", artifactId); episodeId?.let { put("episode_id", it) }; put("feedback", feedback) }.toString().toByteArray()
        require(payload.size <= 16 * 1024)
        // A source gets the new feedback id only if it has the same session and source event and
        // its current feedback id equals supersedesFeedbackId. A first feedback, passing null,
        // therefore attaches to a source that has none, and a later one must name the feedback it
        // replaces. Confirmed scan refs are stored as session:event strings.
        val evidence = s.repairSources.map {
            if (it.sessionId == sessionId && it.sourceEventId == sourceEventId && it.feedbackId == supersedesFeedbackId) {
                it.copy(feedbackId = feedbackId, confirmedScanRefs = laterScanRefs.map { ref -> "${ref.first}:${ref.second}" })
            } else it
        }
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

    // Holds what the server acknowledged for a consent submission; withdrawing tells setConsent to
    // skip the follow-up refresh.
    private data class ConsentAcknowledgment(
        val installationId: String,
        val revision: Int,
        val normal: Boolean,
        val enhanced: Boolean,
        val withdrawing: Boolean,
    )
    // Uploads queued repair feedback in order and returns the number delivered. It waits for the
    // shared retry time and needs a successful consent refresh and an enabled repair_outcome
    // collector. It stops as soon as normal consent is lost or a deletion has been accepted.
    // Because forEach is inline, the returns inside it leave the whole method.
    @Synchronized
    fun retryRepairFeedback(): Int {
        val current = store.read()
        val after = current?.nextRetryAt?.let { runCatching { Instant.parse(it).isAfter(now()) }.getOrDefault(true) } ?: false
        if (after || !refreshConsent() || state().disabledCollectors.contains("repair_outcome")) return 0
        var delivered = 0
        state().pendingRepair.forEach { queued ->
            val latest = state()
            if (!latest.localNormalOptIn || !latest.normalAuthorized || latest.deletionStatusToken != null) return delivered
            try {
                val body = queued.body()
                require(body.size <= 16384 && TelemetryWire.sha256(body) == queued.bodySha256)
                val response = signed(
                    "POST",
                    REPAIR_FEEDBACK,
                    body,
                    queued.feedbackId,
                )
                when (response.status) {
                    // A 403 discards every queued feedback item, not just this one, and ends the
                    // run without a backoff.
                    403 -> {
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
                        // The receipt must echo the feedback id, carry a version 5 outcome id and
                        // report one of the seven eligibility states.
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

    // Uploads queued support raw captures without any consent refresh, since they rest on a
    // support authorization. Only the shared retry time gates the run. Each item is checked again
    // for an accepted deletion, a missing installation and its authorization expiry.
    @Synchronized
    fun retrySupportRaw(): Int {
        val current = store.read()
        val after = current?.nextRetryAt?.let { runCatching { Instant.parse(it).isAfter(now()) }.getOrDefault(true) } ?: false
        if (after) return 0
        var delivered = 0
        state().pendingSupportRaw.forEach { queued ->
            val latest = state()
            // Uploads are dropped once their authorization has been expired for more than an hour.
            if (latest.deletionStatusToken != null || latest.installationId == null ||
                runCatching { Instant.parse(queued.authorizationExpiresAt).plusSeconds(3600) <= now() }.getOrDefault(true)) {
                // Items that can no longer be sent are removed and the loop moves on. With an
                // expiry of 10:00, an attempt at 10:59 still sends, while one at 11:00 drops the
                // item. An unparsable expiry also drops it.
                store.write(latest.copy(pendingSupportRaw = latest.pendingSupportRaw.filterNot { it.uploadId == queued.uploadId }))
                return@forEach
            }
            try {
                val body = queued.body()
                require(body.size <= 131072 && TelemetryWire.sha256(body) == queued.bodySha256)
                val response = signed(
                    "POST",
                    SUPPORT_RAW,
                    body,
                    queued.uploadId,
                    mapOf("Content-Type" to queued.contentType),
                )
                // A 403 or 409 drops only this upload and continues with the next; any other
                // non-2xx status defers a retry and stops.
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
                    // Success requires the artifact hash as payload_digest and status attached.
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

    // Fetches the server's receipt for an upload id with a signed request. It is not synchronized,
    // but signed() still reads the state. It returns null for an id that fails uuid4 or on any
    // failure.
    fun receipt(uploadId: String): JsonObject? {
        if (!TelemetryWire.uuid4(uploadId)) return null
        return try {
            val response = signed("GET", "/api/v1/telemetry/uploads/$uploadId/")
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
                optional = setOf(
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

    // Returns the recent session list that successful chunk uploads update; repair lookups, repair
    // feedback and support links accept only these sessions.
    @Synchronized
    fun recentSupportSessions(): List<String> = state().recentSessions

    // Links one recent session to a support authorization for artifact download. It returns false
    // without a request for bad ids, a session not in the recent list, a missing registration or
    // an accepted deletion. It returns true only for a schema 1 receipt with status attached and a
    // uuid4 grant id.
    @Synchronized
    fun attachSupportSession(authorizationId: String, sessionId: String): Boolean {
        val current = state()
        if (!TelemetryWire.uuid4(authorizationId) || !TelemetryWire.uuid4(sessionId) ||
            sessionId !in current.recentSessions || current.installationId == null || current.deletionStatusToken != null
        ) return false
        return try {
            val response = signed(
                "POST",
                SUPPORT_LINKS,
                buildJsonObject {
                    put("authorization_id", authorizationId)
                    put("session_id", sessionId)
                    put("artifact_id", JsonNull)
                    put("purpose", "artifact_download")
                }.toString().toByteArray(),
            )
            val receipt = obj(response, 200, setOf("schema_version", "grant_id", "status"))
            receipt.getValue("schema_version").jsonPrimitive.int == 1 && receipt.getValue("status").jsonPrimitive.content == "attached" &&
                TelemetryWire.uuid4(receipt.getValue("grant_id").jsonPrimitive.content)
        } catch (_: Exception) {
            false
        }
    }

    // An event paired with its session-relative time. A null eventId lets queueTimedChunk generate
    // one, while a repair action must carry its own id.
    data class TimedEvent(
        val elapsedMs: Long,
        val event: LowVolumeEvent,
        val eventId: String? = null,
    )

}
