package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.time.Instant
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [LiveSampleQueue] over the telemetry client: keeps the current vehicle and adapter instance ids
 * and queues live-sample chunks tagged with them. [snapshot] freezes the ids for one session.
 */
internal class ClientLiveSampleQueue(
    private val client: TelemetryClient,
    private val store: TelemetryStateStore,
    @Volatile private var vehicleInstanceId: String? = null,
    @Volatile private var adapterInstanceId: String? = null,
) : LiveSampleQueue {
    // Same conditions as the low-volume queue: opted in, authorized, collecting, policy unexpired.
    override fun authorized(): Boolean {
        val state = store.read()
        return state?.installationId != null && state.localNormalOptIn &&
            state.normalAuthorized && state.collectionEnabled &&
            !state.localWithdrawal && "signal_sample" !in state.disabledCollectors &&
            runCatching { Instant.parse(state.policyExpiresAt).isAfter(Instant.now()) }
                .getOrDefault(false)
    }

    // A sample without a source ECU has no module.
    override fun moduleId(sourceEcu: String?, sessionId: String?): String? =
        sourceEcu?.let { client.moduleInstanceIdFor(vehicleInstanceId, it) }

    override fun vehicle(profile: VehicleProfile?) {
        vehicleInstanceId = profile?.let(client::vehicleInstanceIdFor)
    }

    override fun adapter(profile: AdapterCapabilityProfile?) {
        adapterInstanceId = profile?.let(client::adapterInstanceIdFor)
    }

    override fun snapshot(): LiveSampleQueue =
        ClientLiveSampleQueue(client, store, vehicleInstanceId, adapterInstanceId)

    /** Returns the queued chunk's payload digest, which the next chunk of the session names. */
    override fun queue(
        sessionId: String,
        sequence: Int,
        events: List<TelemetryClient.TimedEvent>,
        priorDigest: String?,
        isLast: Boolean,
    ): String = synchronized(client) {
        val uploadId = client.queueTimedChunk(sessionId, sequence, events, priorDigest, isLast, vehicleInstanceId, adapterInstanceId)
        val queued = checkNotNull(store.read()).pending.single { it.uploadId == uploadId }
        TelemetryWire.json.parseToJsonElement(String(queued.body(), Charsets.UTF_8))
            .jsonObject.getValue("chunk").jsonObject.getValue("payload_digest")
            .jsonPrimitive.content
    }
}
