/*
 * Contract for turning vehicle, adapter and module profiles into string identifiers and for
 * queuing batches of low-volume events per session, alongside a boolean authorization check.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

interface RuntimeLowVolumeQueue {
    fun authorized(): Boolean

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun vehicleId(profile: VehicleProfile): String

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun adapterId(profile: AdapterCapabilityProfile): String

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun moduleId(profile: VehicleProfile?, moduleRoute: String): String

    /**
     * priorDigest is nullable, so a call may pass none; sequence and elapsedMs come from the
     * caller.
     */
    fun queue(
        sessionId: String,
        sequence: Int,
        elapsedMs: Long,
        events: List<LowVolumeEvent>,
        priorDigest: String?,
        finalPart: Boolean
    ): String
}
