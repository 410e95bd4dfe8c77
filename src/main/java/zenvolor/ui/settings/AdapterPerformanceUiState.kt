/*
 * Holds one immutable snapshot of the adapter performance settings state: supported and current
 * transports, detected adapter text, calibration status, transaction counters, an effective-rate
 * reading, polling mode and Wi-Fi slot selection.
 */
package zenvolor.ui.settings

/**
 * The six String fields from currentTransport to calibrationStatus have no defaults and must be
 * passed. The rate starts null with INSUFFICIENT_DATA over a 5000 ms window. selectedWifiSlotId is
 * not checked against wifiSlots.
 */
data class AdapterPerformanceUiState(
    val applicationSupportedTransports: List<String> = emptyList(),
    val currentTransport: String,
    val observedElm: String,
    val detectedBle: String,
    val detectedWifi: String,
    val detectedUsb: String,
    val calibrationStatus: String,
    val transactionCount: Int = 0,
    val successfulPayloadCount: Int = 0,
    val effectiveRateSessionId: Long = 0,
    val effectiveRateWindowMs: Long = 5_000,
    val effectiveRateTransactionCount: Int = 0,
    val effectiveRateHz: Double? = null,
    val effectiveRateAvailability: String = "INSUFFICIENT_DATA",
    val pollingMode: AdapterPerformancePollingMode = AdapterPerformancePollingMode.AUTOMATIC,
    val backoffReason: String? = null,
    val wifiSlots: List<AdapterPerformanceWifiSlot> = emptyList(),
    val selectedWifiSlotId: String? = null,
)
