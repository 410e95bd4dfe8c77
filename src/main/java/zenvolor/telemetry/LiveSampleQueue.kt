/*
 * Declares the path for queuing live sample telemetry. It has a consent check and id derivation
 * for modules, vehicle and adapter profiles that may throw key or algorithm exceptions. queue
 * takes a session, a sequence number, timed events, an optional prior digest and a last-chunk
 * flag, and returns a string.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

internal interface LiveSampleQueue {
    fun authorized(): Boolean

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun moduleId(sourceEcu: String?, sessionId: String?): String?

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun vehicle(profile: VehicleProfile?)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun adapter(profile: AdapterCapabilityProfile?)

    /**
     * Unless overridden, a snapshot is the same instance and shares all its state.
     */
    fun snapshot(): LiveSampleQueue = this

    fun queue(
        sessionId: String,
        sequence: Int,
        events: List<TelemetryClient.TimedEvent>,
        priorDigest: String?,
        isLast: Boolean,
    ): String
}
