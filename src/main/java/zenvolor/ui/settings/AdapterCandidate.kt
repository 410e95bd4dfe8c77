/*
 * Immutable value for one adapter candidate; by default it uses the generic ELM327 profile,
 * UNKNOWN confidence, no capabilities and no last probe result.
 */
package zenvolor.ui.settings

data class AdapterCandidate(
    val transportId: String,
    val identifier: String,
    val displayName: String,
    val subtitle: String,
    val profileId: String = "elm327-generic",
    val confidence: AdapterConfidence = AdapterConfidence.UNKNOWN,
    val capabilities: Set<AdapterCapability> = emptySet(),
    val bluetoothLink: BluetoothLink = BluetoothLink.UNKNOWN,
    val lastProbe: ProbeResult? = null,
)
