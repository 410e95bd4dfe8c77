/*
 * Answers a runtime's questions about low-volume telemetry by reading persisted state and
 * delegating to the telemetry client. Authorization is judged entirely from the stored state
 * snapshot. Identifier lookups pass straight through to the client. Queuing hands a chunk to the
 * client, then reads the stored pending entry back to return the digest recorded in its body.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.time.Instant
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets

class ClientLowVolumeQueue(
    private val client: TelemetryClient,
    private val store: TelemetryStateStore,
) : RuntimeLowVolumeQueue {
    override fun authorized(): Boolean {
        val state = store.read()
        // Every flag must hold, and the policy expiry must parse and lie after the current
        // instant; a parse failure or exception inside runCatching yields false rather than
        // throwing.
        return state?.installationId != null && state.localNormalOptIn &&
            state.normalAuthorized && state.collectionEnabled &&
            !state.localWithdrawal &&
            runCatching { Instant.parse(state.policyExpiresAt).isAfter(Instant.now()) }
                .getOrDefault(false)
    }

    override fun vehicleId(profile: VehicleProfile) =
        client.vehicleInstanceIdFor(profile)

    override fun adapterId(profile: AdapterCapabilityProfile) =
        client.adapterInstanceIdFor(profile)

    /**
     * A null profile passes a null vehicle instance id, so the module id is derived from the route
     * alone.
     */
    override fun moduleId(profile: VehicleProfile?, moduleRoute: String) =
        client.moduleInstanceIdFor(
            profile?.run { client.vehicleInstanceIdFor(this) },
            moduleRoute,
        )

    override fun queue(
        sessionId: String,
        sequence: Int,
        elapsedMs: Long,
        events: List<LowVolumeEvent>,
        priorDigest: String?,
        seal: Boolean,
    ): String = synchronized(client) {
        val uploadId =
            client.queueLowVolumeChunk(
                sessionId,
                sequence,
                elapsedMs,
                events,
                priorDigest,
                seal,
            )
        val queued =
            checkNotNull(store.read()).pending.single { it.uploadId == uploadId }
        // The digest is taken from the body as stored, at chunk.payload_digest; a missing key
        // throws NoSuchElementException.
        TelemetryWire.json.parseToJsonElement(String(queued.body(), Charsets.UTF_8))
            .jsonObject.getValue("chunk").jsonObject.getValue("payload_digest")
            .jsonPrimitive.content
    }
}
