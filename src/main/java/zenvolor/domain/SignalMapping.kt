package zenvolor.domain

/** Mapping rule that binds a PID or ID to a normalized signal. */
data class SignalMapping(
    val signal: NormalizedSignal,
    val sourcePidOrId: String,
    val isSupported: Boolean,
    val confidence: ConfidenceLevel,
    val refreshRateHz: Double = 0.0,
    val isUserOverride: Boolean = false,
    val isExpertMode: Boolean = false
)
