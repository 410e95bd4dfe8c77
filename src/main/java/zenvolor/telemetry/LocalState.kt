/*
 * Holds the telemetry client's whole local state as one immutable value: identity keys and
 * secrets, consent and authorization flags, upload queues, identity maps, retry bookkeeping and
 * the public-notice decision. State changes go through copy, so withdrawn, closed and
 * withPublicDisclosure each return a new state and leave the receiver unchanged. toJson writes the
 * state as a snake_case JSON object, and fromJson reads that shape back, fills defaults for
 * optional keys, caps list sizes and rejects unsupported versions. fresh builds the starting state
 * for a new installation with random secrets.
 */
package zenvolor.telemetry

import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Granted, authorized and collectionEnabled are separate flags. closed clears only authorization
 * and collection, while withdrawn also rewrites the grants and the local opt-in flags. fromJson
 * builds this class positionally, so adding or moving a constructor parameter means changing that
 * call at the same position.
 */
data class LocalState(
    val keyId: String,
    val installationId: String?,
    val publicKeySha256: String?=null,
    val deletionSecretBase64: String,
    val recoveryCodeBase64: String?,
    val registryVersion: Int=1,
    val schemaVersion: Int=1,
    val policyVersion: Int?=null,
    val policyExpiresAt: String?=null,
    val disabledCollectors: Set<String> = emptySet(),
    val consentTextVersion: Int?=null,
    val consentRevision: Int?=null,
    val normalGranted: Boolean=false,
    val enhancedGranted: Boolean=false,
    val normalAuthorized: Boolean=false,
    val enhancedAuthorized: Boolean=false,
    val collectionEnabled: Boolean=false,
    val localWithdrawal: Boolean=false,
    val localNormalOptIn: Boolean=false,
    val localEnhancedOptIn: Boolean=false,
    val recoveryShown: Boolean=false,
    val deletionStatusToken: String?=null,
    val pendingConsentBody: String?=null,
    val pending: List<QueuedChunk> = emptyList(),
    val pendingEnhanced: List<QueuedEnhanced> = emptyList(),
    val pendingSupportRaw: List<QueuedSupportRaw> = emptyList(),
    val pendingRepair: List<QueuedRepair> = emptyList(),
    val repairSources: List<RepairSourceHandle> = emptyList(),
    val vehicleIdentityMap: Map<String,String> = emptyMap(),
    val adapterIdentityMap: Map<String,String> = emptyMap(),
    val moduleIdentityMap: Map<String,String> = emptyMap(),
    val uploadNetwork: UploadNetwork = UploadNetwork.ANY,
    val nextRetryAt: String?=null,
    val retryAttempts: Int=0,
    val queueEvictedCount: Int=0,
    val recentSessions: List<String> = emptyList(),
    val publicDisclosureDigest: String?=null,
    val publicDisclosureDecision: String?=null,
    val lastUploadReceipt: LocalUploadReceipt?=null
){
    // Returns true when the stored digest differs from the one given. It also returns true when
    // the stored decision is anything other than "accepted" or "declined", including null or an
    // unexpected string loaded from JSON. So a matching digest with no recorded decision still
    // needs the notice.
    fun needsPublicDisclosure(digest: String) =
        publicDisclosureDigest != digest || publicDisclosureDecision !in setOf("accepted", "declined")

    fun withPublicDisclosure(digest: String, accepted: Boolean): LocalState {
        // Only a 64-character lowercase hex string passes, which is the length of a SHA-256 hex
        // digest. Uppercase or shorter input throws IllegalArgumentException before any state is
        // built.
        require(digest.matches(Regex("[0-9a-f]{64}")))
        // A decline first withdraws both Normal and Enhanced consent, which also empties the
        // queues. An acceptance keeps consent and queues as they are.
        val base = if (accepted) this else withdrawn(normal=false, enhanced=false)
        // Digest and decision are written on top of either base, so after a decline
        // needsPublicDisclosure(digest) returns false until a different digest arrives.
        return base.copy(publicDisclosureDigest = digest, publicDisclosureDecision = if (accepted) "accepted" else "declined")
    }

    fun closedForNewPublicNotice(digest: String): LocalState =
        // A notice that has not been reviewed withdraws both Normal and Enhanced capture until the
        // user decides on it again.
        if (needsPublicDisclosure(digest)) withdrawn(false, false) else this

    // Stops authorization and collection but keeps grants, opt-ins and every queue, unlike
    // withdrawn.
    fun closed() = copy(normalAuthorized=false, enhancedAuthorized=false, collectionEnabled=false)
    // Authorization survives only for a kind that stays granted, and collectionEnabled only while
    // normal stays true. pendingEnhanced is kept only while enhanced stays true. Normal chunks,
    // support raw uploads, repair queue and repair sources are emptied on every call, even
    // withdrawn(true, true), and the retry counters reset. Example: withdrawn(true, false) keeps
    // normalGranted true and normalAuthorized as before, sets enhancedAuthorized false, drops
    // pendingEnhanced and sets localWithdrawal false.
    fun withdrawn(normal:Boolean, enhanced:Boolean) = copy(
        normalGranted=normal,
        enhancedGranted=enhanced,
        normalAuthorized=if (normal) normalAuthorized else false,
        enhancedAuthorized=if (enhanced) enhancedAuthorized else false,
        collectionEnabled=if (normal) collectionEnabled else false,
        localWithdrawal=!normal,
        localNormalOptIn=normal,
        localEnhancedOptIn=enhanced,
        pending = emptyList(),
        pendingEnhanced = if (enhanced) pendingEnhanced else emptyList(),
        pendingSupportRaw = emptyList(),
        pendingRepair = emptyList(),
        repairSources = emptyList(),
        nextRetryAt = null,
        retryAttempts = 0,
        queueEvictedCount = 0
    )
    // Null fields are written as JSON null rather than left out, and fromJson's contentOrNull and
    // intOrNull read them back as null. Sets and maps are sorted, so equal states give the same
    // key and element order. recentSessions and confirmedScanRefs keep their stored order.
    fun toJson()=buildJsonObject {
        put("key_id",keyId); put("installation_id",installationId); put("public_key_sha256",publicKeySha256); put("deletion_secret",deletionSecretBase64); put("recovery_code",recoveryCodeBase64)
        put("registry_version",registryVersion); put("schema_version",schemaVersion); put("policy_version",policyVersion); put("consent_text_version",consentTextVersion); put("policy_expires_at",policyExpiresAt)
        // upload_network is written as the enum's wire string, and fromJson turns it back with
        // UploadNetwork.parse.
        put("disabled_collectors",JsonArray(disabledCollectors.sorted().map(::JsonPrimitive))); put("normal_granted",normalGranted); put("enhanced_granted",enhancedGranted); put("consent_revision",consentRevision); put("normal_authorized",normalAuthorized); put("enhanced_authorized",enhancedAuthorized); put("collection_enabled",collectionEnabled); put("deletion_status_token",deletionStatusToken); put("local_withdrawal",localWithdrawal); put("local_normal_opt_in",localNormalOptIn); put("local_enhanced_opt_in",localEnhancedOptIn); put("upload_network",uploadNetwork.wire); put("next_retry_at",nextRetryAt); put("retry_attempts",retryAttempts); put("queue_evicted_count",queueEvictedCount); put("recovery_shown",recoveryShown); put("pending_consent_body",pendingConsentBody)
        put("public_disclosure_digest",publicDisclosureDigest); put("public_disclosure_decision",publicDisclosureDecision); put("last_upload_receipt",lastUploadReceipt?.toJson() ?: JsonNull)
        put("vehicle_identity_map",buildJsonObject{vehicleIdentityMap.toSortedMap().forEach{(k,v)->put(k,v)}}); put("adapter_identity_map",buildJsonObject{adapterIdentityMap.toSortedMap().forEach{(k,v)->put(k,v)}}); put("module_identity_map",buildJsonObject{moduleIdentityMap.toSortedMap().forEach{(k,v)->put(k,v)}})
        // collectorIds are sorted for stable output. When reading, a chunk with no collector_ids
        // falls back to the single id "environment", and a missing priority falls back to 0.
        put("pending",JsonArray(pending.map{buildJsonObject{put("upload_id",it.uploadId);put("body",it.bodyBase64);put("body_sha256",it.bodySha256);put("session_id",it.sessionId);put("sequence",it.sequence);put("collector_ids",JsonArray(it.collectorIds.sorted().map(::JsonPrimitive)));put("priority",it.priority)}}))
        put("pending_enhanced",JsonArray(pendingEnhanced.map{buildJsonObject{put("upload_id",it.uploadId);put("body",it.bodyBase64);put("body_sha256",it.bodySha256);put("content_type",it.contentType);put("artifact_sha256",it.artifactSha256)}}))
        put("pending_support_raw",JsonArray(pendingSupportRaw.map{buildJsonObject{put("upload_id",it.uploadId);put("body",it.bodyBase64);put("body_sha256",it.bodySha256);put("content_type",it.contentType);put("artifact_sha256",it.artifactSha256);put("authorization_expires_at",it.authorizationExpiresAt)}}))
        put("pending_repair",JsonArray(pendingRepair.map{buildJsonObject{put("feedback_id",it.feedbackId);put("body",it.bodyBase64);put("body_sha256",it.bodySha256)}}))
        put("repair_sources",JsonArray(repairSources.map{buildJsonObject{put("session_id",it.sessionId);put("source_event_id",it.sourceEventId);put("vehicle_instance_id",it.vehicleInstanceId);put("episode_id",it.episodeId);put("component_id",it.componentId);put("action_id",it.actionId);put("issue_result",it.issueResult);put("dtc_return_status",it.dtcReturnStatus);put("feedback_id",it.feedbackId);put("confirmed_scan_refs",JsonArray(it.confirmedScanRefs.map(::JsonPrimitive)));put("episode_session_id",it.episodeSessionId)}}))
        put("recent_sessions",JsonArray(recentSessions.map(::JsonPrimitive)))
    }
    // fromJson passes every constructor argument by position, in declaration order, so its
    // argument list must track the class's parameter list exactly.
    companion object{
        fun fresh(random: SecureRandom=SecureRandom(),recovery:Boolean=false,registryVersion:Int=1):LocalState{
            // Both secrets are 32 bytes from the given SecureRandom, and the recovery code exists
            // only when recovery is true.
            val secret=ByteArray(32).also(random::nextBytes); val recovery_=if(recovery)ByteArray(32).also(random::nextBytes)else null
            // installationId starts null and the key id comes from TelemetryWire.id(). Every other
            // field keeps its default. registryVersion is not range-checked here, unlike in
            // fromJson.
            return LocalState(TelemetryWire.id(),null,deletionSecretBase64=TelemetryWire.b64(secret),recoveryCodeBase64=recovery_?.let{TelemetryWire.b64(it)},registryVersion=registryVersion)
        }
        /**
         * Keys read with getValue are required and throw NoSuchElementException when absent. Other
         * keys fall back to false, empty, 0 or ANY. Repair sources are capped to the first 8, each
         * source's scan refs to 32, and recent sessions to 20. Every kept session must pass
         * TelemetryWire.uuid4. A malformed upload receipt becomes null, but an unparseable
         * upload_network throws. Last, the registry version must be 1 to 6 and the schema version
         * exactly 1.
         */
        fun fromJson(obj:JsonObject)=LocalState(obj.getValue("key_id").jsonPrimitive.content,obj["installation_id"]?.jsonPrimitive?.contentOrNull,obj["public_key_sha256"]?.jsonPrimitive?.contentOrNull,obj.getValue("deletion_secret").jsonPrimitive.content,obj["recovery_code"]?.jsonPrimitive?.contentOrNull,obj.getValue("registry_version").jsonPrimitive.int,obj.getValue("schema_version").jsonPrimitive.int,obj["policy_version"]?.jsonPrimitive?.intOrNull,obj["policy_expires_at"]?.jsonPrimitive?.contentOrNull,obj.getValue("disabled_collectors").jsonArray.map{it.jsonPrimitive.content}.toSet(),obj["consent_text_version"]?.jsonPrimitive?.intOrNull,obj["consent_revision"]?.jsonPrimitive?.intOrNull,obj.getValue("normal_granted").jsonPrimitive.boolean,obj.getValue("enhanced_granted").jsonPrimitive.boolean,obj.getValue("normal_authorized").jsonPrimitive.boolean,obj.getValue("enhanced_authorized").jsonPrimitive.boolean,obj.getValue("collection_enabled").jsonPrimitive.boolean,obj.getValue("local_withdrawal").jsonPrimitive.boolean,obj["local_normal_opt_in"]?.jsonPrimitive?.boolean ?: false,obj["local_enhanced_opt_in"]?.jsonPrimitive?.boolean ?: false,obj.getValue("recovery_shown").jsonPrimitive.boolean,obj["deletion_status_token"]?.jsonPrimitive?.contentOrNull,obj["pending_consent_body"]?.jsonPrimitive?.contentOrNull,obj.getValue("pending").jsonArray.map{val q=it.jsonObject;QueuedChunk(q.getValue("upload_id").jsonPrimitive.content,q.getValue("body").jsonPrimitive.content,q.getValue("body_sha256").jsonPrimitive.content,q.getValue("session_id").jsonPrimitive.content,q.getValue("sequence").jsonPrimitive.int,q["collector_ids"]?.jsonArray?.map{it.jsonPrimitive.content}?.toSet() ?: setOf("environment"),(q["priority"]?.jsonPrimitive?.int ?: 0))},obj["pending_enhanced"]?.jsonArray?.map{val q=it.jsonObject;QueuedEnhanced(q.getValue("upload_id").jsonPrimitive.content,q.getValue("body").jsonPrimitive.content,q.getValue("body_sha256").jsonPrimitive.content,q.getValue("content_type").jsonPrimitive.content,q.getValue("artifact_sha256").jsonPrimitive.content)} ?: emptyList(),obj["pending_support_raw"]?.jsonArray?.map{val q=it.jsonObject;QueuedSupportRaw(q.getValue("upload_id").jsonPrimitive.content,q.getValue("body").jsonPrimitive.content,q.getValue("body_sha256").jsonPrimitive.content,q.getValue("content_type").jsonPrimitive.content,q.getValue("artifact_sha256").jsonPrimitive.content,q.getValue("authorization_expires_at").jsonPrimitive.content)} ?: emptyList(),obj["pending_repair"]?.jsonArray?.map{val q=it.jsonObject;QueuedRepair(q.getValue("feedback_id").jsonPrimitive.content,q.getValue("body").jsonPrimitive.content,q.getValue("body_sha256").jsonPrimitive.content)} ?: emptyList(),obj["repair_sources"]?.jsonArray?.map{val q=it.jsonObject;RepairSourceHandle(q.getValue("session_id").jsonPrimitive.content,q.getValue("source_event_id").jsonPrimitive.content,q.getValue("vehicle_instance_id").jsonPrimitive.content,q.getValue("episode_id").jsonPrimitive.content,q.getValue("component_id").jsonPrimitive.int,q.getValue("action_id").jsonPrimitive.int,q.getValue("issue_result").jsonPrimitive.content,q.getValue("dtc_return_status").jsonPrimitive.content,q["feedback_id"]?.jsonPrimitive?.contentOrNull,q["confirmed_scan_refs"]?.jsonArray?.map{it.jsonPrimitive.content}?.take(32)?:emptyList(),q["episode_session_id"]?.jsonPrimitive?.contentOrNull)}?.take(8) ?: emptyList(),obj["vehicle_identity_map"]?.jsonObject?.mapValues{it.value.jsonPrimitive.content} ?: emptyMap(),obj["adapter_identity_map"]?.jsonObject?.mapValues{it.value.jsonPrimitive.content} ?: emptyMap(),obj["module_identity_map"]?.jsonObject?.mapValues{it.value.jsonPrimitive.content} ?: emptyMap(),obj["upload_network"]?.jsonPrimitive?.content?.let{requireNotNull(UploadNetwork.parse(it))} ?: UploadNetwork.ANY,obj["next_retry_at"]?.jsonPrimitive?.contentOrNull,obj["retry_attempts"]?.jsonPrimitive?.int ?: 0,obj["queue_evicted_count"]?.jsonPrimitive?.int ?: 0,obj["recent_sessions"]?.jsonArray?.map{it.jsonPrimitive.content}?.take(20)?.also{sessions->sessions.forEach{require(TelemetryWire.uuid4(it))}} ?: emptyList(),obj["public_disclosure_digest"]?.jsonPrimitive?.contentOrNull,obj["public_disclosure_decision"]?.jsonPrimitive?.contentOrNull,obj["last_upload_receipt"]?.takeUnless{it is JsonNull}?.let{runCatching{LocalUploadReceipt.fromJson(it.jsonObject)}.getOrNull()}).also{require(it.registryVersion in 1..6&&it.schemaVersion==1)}
    }
}
