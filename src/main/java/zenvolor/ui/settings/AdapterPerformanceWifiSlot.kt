/*
 * Describes one Wi-Fi slot by id, display name and endpoint string.
 */
package zenvolor.ui.settings

data class AdapterPerformanceWifiSlot(
    val id: String,
    val name: String,
    val endpoint: String,
)
