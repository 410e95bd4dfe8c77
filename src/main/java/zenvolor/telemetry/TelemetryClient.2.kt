package zenvolor.telemetry

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class TelemetryClient(
    private val store: TelemetryStateStore,
    private val transport: TelemetryTransport,
    private val registry: CollectorRegistry = CollectorRegistry(),
    private val policyKeys: Map<String, PolicyTrustRoot>,
    private val preferPolicyV2: Boolean = false,
    private val now: () -> Instant = { Instant.now() }
) {
    @Synchronized
    fun fetchPolicy(): JsonObject? {
        val state = store.read()
        // Before any request, the stored state is replaced by its closed() form, so every failure
        // below leaves that closed form persisted.
        if (state != null) store.write(state.closed())
        // Any failure, whether transport, a missing field, a bad signature or a failed check,
        // yields null rather than an exception.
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
            val path = if (preferPolicyV2) "/api/v2/telemetry/consent-policy/" else "/api/v1/telemetry/consent-policy/"
            val policy = obj(transport.request("GET", path), 200, keys)
            // An unknown key id yields null without any verification.
            val root = policyKeys[policy.getValue("key_id").jsonPrimitive.content] ?: return null
            // The signature covers the canonical form of every field except the signature itself.
            val signed = JsonObject(policy.filterKeys { it != "signature" })
            require(root.verify(TelemetryWire.canonical(signed).toByteArray(), TelemetryWire.unb64(policy.getValue("signature").jsonPrimitive.content)))
            // The schema version must match the endpoint, 2 for v2 and 1 for v1.
            require(policy.getValue("schema_version").jsonPrimitive.int == if (preferPolicyV2) 2 else 1)
            if (preferPolicyV2) {
                require(fetchPolicyVersions(policy, "supported_contract_versions").contains(1))
                require(fetchPolicyVersions(policy, "supported_registry_versions").contains(registry.version))
                require(registry.version !in fetchPolicyVersions(policy, "disabled_registry_versions"))
                policy.getValue("disabled_collector_versions").jsonArray.forEach {
                    val parts = it.jsonPrimitive.content.split(":")
                    // Each entry has the form "name:version", such as "signal_sample:3", with a
                    // lowercase name of up to 40 characters and a version from 1 to 64.
                    require(parts.size == 2 && parts[0].matches(Regex("[a-z_]{1,40}")) && parts[1].toIntOrNull() in 1..64)
                }
            }
            val issued = Instant.parse(policy.getValue("issued_at").jsonPrimitive.content)
            val expires = Instant.parse(policy.getValue("expires_at").jsonPrimitive.content)
            // The issue time may lie up to five minutes in the future to allow for clock skew.
            require(issued <= expires && issued <= now().plusSeconds(300) && expires > now())
            // A policy that disables schema version 1 is rejected as a whole.
            policy.getValue("disabled_schema_versions").jsonArray.forEach { require(it.jsonPrimitive.int != 1) }
            listOf("collection_enabled","normal_signals_enabled","compatibility_enabled","errors_enabled","repair_feedback_enabled","enhanced_raw_enabled").forEach {
                require(policy.getValue(it).jsonPrimitive.booleanOrNull != null)
            }
            policy.getValue("disabled_collectors").jsonArray.forEach {
                val name = it.jsonPrimitive.content
                // Every name must pass registry.allows(name, 1), except "enhanced_raw".
                require(registry.allows(name, 1) || name == "enhanced_raw")
            }
            policy
        } catch (_: Exception) { null }
    }
    // Reads a list of version numbers that must be distinct and each between 1 and 6.
    private fun fetchPolicyVersions(policy: JsonObject, key: String): Set<Int> {
        val values = policy.getValue(key).jsonArray.map { it.jsonPrimitive.int }
        // Duplicates fail, so [2, 2] is rejected, while an empty list passes here.
        require(values.size == values.toSet().size && values.all { it in 1..6 })
        return values.toSet()
    }
    @Synchronized fun refreshConsent(): Boolean = refreshConsentStatus()?.normalAuthorized == true
    @Synchronized fun refreshConsentStatus(): VerifiedConsentStatus? = readConsentStatus(null)
    private fun readConsentStatus(expected: ConsentAcknowledgment?): VerifiedConsentStatus? {
        val closed = state().closed()
        store.write(closed)
        // Without an installation id, no request is made.
        val identity = closed.installationId ?: return null
        return try {
            val policy = fetchPolicy() ?: return null
            val consent = obj(signed("GET", "/api/v1/telemetry/installations/$identity/consent/"), 200, setOf("schema_version","installation_id","consent_revision","normal_granted","enhanced_granted","normal_authorized","enhanced_authorized","collection_enabled","policy_version","consent_text_version"))
            require(consent.getValue("schema_version").jsonPrimitive.int == 1 && consent.getValue("installation_id").jsonPrimitive.content == identity)
            require(consent.getValue("policy_version").jsonPrimitive.int == policy.getValue("policy_version").jsonPrimitive.int)
            require(consent.getValue("consent_text_version").jsonPrimitive.int == policy.getValue("consent_text_version").jsonPrimitive.int)
            val revision = consent.getValue("consent_revision").jsonPrimitive.int
            val normal = consent.getValue("normal_granted").jsonPrimitive.boolean
            val enhanced = consent.getValue("enhanced_granted").jsonPrimitive.boolean
            // The revision may never move backwards from the stored one, enhanced without normal
            // is rejected, and a local withdrawal rejects any server-side grant.
            require(revision >= 0 && revision >= (closed.consentRevision ?: 0) && !(enhanced && !normal) && !(closed.localWithdrawal && (normal || enhanced)))
            if (expected != null) {
                // When confirming a submission, the server must echo exactly what was
                // acknowledged, or the whole read yields null.
                require(identity == expected.installationId && revision == expected.revision && normal == expected.normal && enhanced == expected.enhanced)
            }
            val collection = policy.getValue("collection_enabled").jsonPrimitive.boolean && consent.getValue("collection_enabled").jsonPrimitive.boolean
            // Normal collection needs both collection flags, the local opt-in, no local
            // withdrawal, and server authorization and grant.
            val normalAuthorized = collection && closed.localNormalOptIn && !closed.localWithdrawal && consent.getValue("normal_authorized").jsonPrimitive.boolean && consent.getValue("normal_granted").jsonPrimitive.boolean
            // Versioned entries disable a collector only when the registry allows that name at
            // that version; each category flag that is off adds its fixed collector names.
            val disabled = policy.getValue("disabled_collectors").jsonArray.map { it.jsonPrimitive.content }.toSet() + (if (preferPolicyV2) policy.getValue("disabled_collector_versions").jsonArray.map { it.jsonPrimitive.content.split(":") }.filter { registry.allows(it[0], it[1].toInt()) }.map { it[0] }.toSet() else emptySet()) +
                (if (policy.getValue("compatibility_enabled").jsonPrimitive.boolean) emptySet() else setOf("vehicle_assertion","adapter_observation","connection_health")) +
                (if (policy.getValue("normal_signals_enabled").jsonPrimitive.boolean) emptySet() else setOf("signal_sample")) +
                (if (policy.getValue("errors_enabled").jsonPrimitive.boolean) emptySet() else setOf("internal_error")) +
                (if (policy.getValue("repair_feedback_enabled").jsonPrimitive.boolean) emptySet() else setOf("repair_outcome"))
            // Enhanced authorization requires normal authorization, and queued enhanced data
            // survives only while both grants hold.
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
            // The store is written only after every check has passed.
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
    @Synchronized fun setConsent(normal: Boolean, enhanced: Boolean): Boolean {
        val ack = submitConsent(normal, enhanced) ?: return false
        // Success is reported once the submission is acknowledged; a withdrawal skips the refresh.
        if (!ack.withdrawing) refreshConsent()
        return true
    }

    @Synchronized fun setConsentAndConfirm(normal: Boolean, enhanced: Boolean): VerifiedConsentStatus? {
        val ack = submitConsent(normal, enhanced) ?: return null
        return readConsentStatus(ack)
    }

}
