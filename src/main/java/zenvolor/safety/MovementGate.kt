package zenvolor.safety

// ---------------------------------------------------------------------------
// Movement gating
// ---------------------------------------------------------------------------

/**
 * Movement gating based on PID **010D** (vehicle speed, km/h) in the live
 * values. A speed reading at or above [MOVING_THRESHOLD_KPH] is "moving";
 * a missing or unparsable speed is treated as not moving.
 */
object MovementGate {

    /**
     * The bound is inclusive: 1.0 km/h counts as moving and 0.9 does not. A missing or non-numeric
     * 010D value gives null, which never counts as moving.
     */
    const val MOVING_THRESHOLD_KPH: Double = 1.0

    /** True when [speedKph] is known and indicates the vehicle is in motion. */
    fun isMoving(speedKph: Double?): Boolean =
        speedKph != null && speedKph >= MOVING_THRESHOLD_KPH

    /** Extracts current speed from the value stored at 010D. */
    fun speedFromLiveValues(liveValues: Map<String, String>): Double? =
        liveValues["010D"]?.toDoubleOrNull()

    /** Convenience check against live values. */
    fun isMovingFromLive(liveValues: Map<String, String>): Boolean =
        isMoving(speedFromLiveValues(liveValues))

    /** User-facing block message. */
    fun blockedReason(): String = "Restricted while moving — pull over and stop the vehicle."
}
