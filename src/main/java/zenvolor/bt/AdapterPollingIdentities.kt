@file:JvmName("AdapterPollingIdentityKt")

package zenvolor.bt

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.TransportType
import zenvolor.vehicle.NormalizedVehicleYear
import java.security.MessageDigest
import java.util.Locale

/**
 * Derives a hashed instance id from the transport identifier (or the user-chosen Wi-Fi slot)
 * and a separately hashed family fingerprint from the observed capabilities.
 * Wi-Fi adapters without a slot id require the user to pick one.
 */
fun identifyAdapter(
    sessionKey: AdapterSessionKey,
    observed: AdapterCapabilityProfile,
    wifiSlotId: String? = null,
): InstanceResolution {
    val rawSeed = when {
        // A chosen slot id replaces the raw identifier, so the instance id follows the slot, not
        // the address.
        sessionKey.transportType == TransportType.WIFI && !wifiSlotId.isNullOrBlank() -> "wifi-slot:${wifiSlotId.trim()}"
        // Returns before any hashing, so no fingerprint exists until a slot is chosen.
        sessionKey.transportType == TransportType.WIFI -> return InstanceResolution.RequiresUserSlot(sessionKey.rawIdentifier.trim())
        else -> "${sessionKey.transportType.name}:${sessionKey.rawIdentifier.trim()}"
    }
    // Leaves out the identifier, so adapters with equal name and evidence share a family; a null
    // name counts as empty.
    val fingerprint = listOf(
        sessionKey.transportType.name,
        observed.adapterName.orEmpty().trim().lowercase(Locale.US),
        observed.elmAtEvidence.name,
        observed.headersEvidence.name,
        observed.can11BitEvidence.name,
        observed.can29BitEvidence.name,
        observed.isoTpEvidence.name,
        observed.longFramesEvidence.name,
    ).joinToString("|")
    return InstanceResolution.Resolved(AdapterPollingIdentity(
        instanceId = AdapterInstanceId(sha256(rawSeed)),
        familyFingerprint = AdapterFamilyFingerprint(sha256(fingerprint)),
    ))
}

/** Malformed vehicle-year input fails closed and yields no route key. */
fun adapterRouteKey(
    identity: AdapterPollingIdentity,
    protocol: String,
    routeMode: String,
    vehicleYear: NormalizedVehicleYear,
): AdapterRouteKey? {
    if (vehicleYear.malformedRaw != null) return null
    // Trimming keeps whitespace variants of protocol or mode on one key.
    return AdapterRouteKey(
        instanceId = identity.instanceId,
        familyFingerprint = identity.familyFingerprint,
        protocol = protocol.trim(),
        routeMode = routeMode.trim(),
        vehicleYear = vehicleYear.year,
    )
}

/**
 * 64 lowercase hex characters over the UTF-8 bytes.
 */
private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
