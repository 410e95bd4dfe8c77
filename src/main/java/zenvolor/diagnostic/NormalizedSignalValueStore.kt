package zenvolor.diagnostic

import zenvolor.domain.NormalizedSignal

class NormalizedSignalValueStore {
    private var rawValues: Map<String, String> = emptyMap()  // PID command → display value

    /**
     * Update from the current set of live PID command → display value pairs.
     */
    fun update(pidCommandValues: Map<String, String>) {
        // Replaces the whole map, so commands missing from this update stop returning values.
        rawValues = pidCommandValues
    }

    /**
     * Get the normalized value for a signal, or null if no live source exists.
     * Never uses local formula or stale cache.
     */
    fun getValue(signal: NormalizedSignal): String? {
        val pid = NormalizedSignalPidMap.normalizedSignalToPid(signal) ?: return null
        // Keys must equal catalog command strings exactly, such as "010C".
        return rawValues[pid.command]
    }

    /**
     * Get value for a signal, returning "--" if missing.
     */
    fun getValueOrDash(signal: NormalizedSignal): String {
        return getValue(signal) ?: "--"
    }

    /**
     * Get all values for renderable signals (non-null only).
     */
    fun allValues(): Map<NormalizedSignal, String> {
        // MAP_PRESSURE and BOOST_PRESSURE both read "010B", so they show the same value.
        return NormalizedSignal.values().mapNotNull { signal ->
            getValue(signal)?.let { signal to it }
        }.toMap()
    }
}
