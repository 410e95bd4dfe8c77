/*
 * Describes one diagnostic adapter model by its transports, init strategy, connection hints and
 * capabilities, and scores a device name against its aliases.
 */
package zenvolor.bt

import java.util.Locale

data class AdapterProfile(
    val id: String,
    val displayName: String,
    val aliases: List<String>,
    val families: Set<AdapterTransportFamily>,
    val initStrategy: AdapterInitStrategy,
    val knownWifiEndpoints: List<String> = emptyList(),
    val bleGattHints: List<BleGattHint> = emptyList(),
    val usbBaudRates: List<Int> = DefaultUsbBaudRates,
    val capabilities: Set<AdapterCapability> = emptySet(),
    val userNote: String? = null,
) {
    /**
     * Comparison ignores case and checks exact equality before containment, so "obdlink mx" scores
     * HIGH for alias "OBDLink MX" while "OBDLink MX 123" scores MEDIUM; an empty alias list always
     * yields UNKNOWN.
     */
    fun scoreName(name: String): AdapterConfidence {
        val lower = name.lowercase(Locale.US)
        if (aliases.any { lower == it.lowercase(Locale.US) }) return AdapterConfidence.HIGH
        if (aliases.any { lower.contains(it.lowercase(Locale.US)) }) return AdapterConfidence.MEDIUM
        return AdapterConfidence.UNKNOWN
    }

    companion object {
        val DefaultUsbBaudRates = listOf(38400, 115200, 9600, 57600)
    }
}
