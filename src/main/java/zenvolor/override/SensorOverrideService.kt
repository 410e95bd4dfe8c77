package zenvolor.override

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal
import java.util.UUID

/**
 * Manages sensor source overrides for gauge slots.
 *
 * Key rules:
 * - Same-signal overrides are blocked (no-op)
 * - Low/Medium confidence overrides require explicit user confirmation
 * - High-confidence overrides apply silently
 * - Overrides are isolated: they never affect other gauge slots
 * - Overrides may be removed to restore the original signal
 */
class SensorOverrideService {

    /**
     * Keyed by slot signal, so each slot holds at most one override.
     */
    private val activeOverrides = mutableMapOf<NormalizedSignal, SensorOverrideRecord>()

    /**
     * Request an override for a gauge slot.
     *
     * - If same signal: Blocked (no-op)
     * - If confidence LOW or MEDIUM: return RequiresWarning unless user already confirmed
     * - If confidence HIGH: apply Applied directly
     */
    fun requestOverride(
        slotSignal: NormalizedSignal,
        overrideSignal: NormalizedSignal,
        confidence: ConfidenceLevel,
        userConfirmedWarning: Boolean = false
    ): OverrideResult {
        // Block same-signal override
        if (slotSignal == overrideSignal) {
            // Returns before the map is touched, so an existing override for this slot stays in
            // place.
            return OverrideResult.Blocked("Signal is the same as current; no override needed.")
        }

        // Check if warning is required
        val requiresWarning = OverrideWarning.requiresWarning(confidence)

        // A confirmed request skips the warning but still stores warningShown as true.
        if (requiresWarning && !userConfirmedWarning) {
            val warning = when (confidence) {
                // Only LOW and MEDIUM reach here, so the else branch is MEDIUM.
                ConfidenceLevel.LOW -> OverrideWarning.forLowConfidence(overrideSignal)
                else -> OverrideWarning.forMediumConfidence(overrideSignal)
            }
            // Nothing is stored; the caller must repeat the request with confirmation, for example
            // through applyConfirmed.
            return OverrideResult.RequiresWarning(warning)
        }

        // Apply override
        val record = SensorOverrideRecord(
            id = UUID.randomUUID().toString(),
            slotSignal = slotSignal,
            originalSignal = slotSignal,
            overrideSignal = overrideSignal,
            confidence = confidence,
            isUserConfirmed = userConfirmedWarning || confidence == ConfidenceLevel.HIGH,
            warningShown = requiresWarning
        )

        // Replaces any earlier override for the same slot.
        activeOverrides[slotSignal] = record
        return OverrideResult.Applied(record)
    }

    /**
     * Apply user-confirmed override (bypasses warning requirement).
     */
    fun applyConfirmed(
        slotSignal: NormalizedSignal,
        overrideSignal: NormalizedSignal,
        confidence: ConfidenceLevel
    ): OverrideResult {
        // Confirmed override always applies (even if Medium/Low)
        return requestOverride(
            slotSignal = slotSignal,
            overrideSignal = overrideSignal,
            confidence = confidence,
            userConfirmedWarning = true
        )
    }

    /**
     * False when the slot had no override.
     */
    fun removeOverride(slotSignal: NormalizedSignal): Boolean {
        return activeOverrides.remove(slotSignal) != null
    }

    fun getOverride(slotSignal: NormalizedSignal): SensorOverrideRecord? {
        return activeOverrides[slotSignal]
    }

    /**
     * Returns a copy, so later changes to the service do not alter it.
     */
    fun getActiveOverrides(): List<SensorOverrideRecord> {
        return activeOverrides.values.toList()
    }

    fun clearAll() {
        activeOverrides.clear()
    }
}
