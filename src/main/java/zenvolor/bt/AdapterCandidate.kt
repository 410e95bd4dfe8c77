/*
 * Holds one adapter candidate; unset fields default to the generic ELM327 profile id, UNKNOWN
 * confidence and link, no capabilities and no probe result.
 */
package zenvolor.bt

data class AdapterCandidate(
    val transportId: String,
    val identifier: String,
    val displayName: String,
    val subtitle: String,
    val profileId: String = AdapterProfiles.genericElm327.id,
    val confidence: AdapterConfidence = AdapterConfidence.UNKNOWN,
    val capabilities: Set<AdapterCapability> = emptySet(),
    val bluetoothLink: BluetoothLink = BluetoothLink.UNKNOWN,
    val lastProbe: ProbeResult? = null,
)
