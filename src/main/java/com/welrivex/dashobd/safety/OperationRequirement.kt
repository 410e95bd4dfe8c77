package com.welrivex.dashobd.safety

/**
 * Preconditions that must be satisfied before a service function is allowed to execute.
 *
 * Each requirement is checked against live [VehicleLiveState] and device capabilities
 * by [OperationGuard]. Any unmet requirement blocks the operation.
 *
 * Safety principle: fail CLOSED. If a signal is unavailable, treat it as unmet.
 */
enum class OperationRequirement {

    // ── Engine / ignition ────────────────────────────────────────────────────
    /** Ignition must be on (ECU responsive). */
    IGNITION_ON,
    /** Engine must be completely off. */
    ENGINE_OFF,
    /** Engine must be running. */
    ENGINE_RUNNING,

    // ── Battery voltage ──────────────────────────────────────────────────────
    /** System voltage must be ≥ 12.2 V. */
    BATTERY_ABOVE_12_2V,
    /** System voltage must be ≥ 12.5 V. */
    BATTERY_ABOVE_12_5V,

    // ── Driver controls ──────────────────────────────────────────────────────
    /** Vehicle must be stationary and the transmission in Park or Neutral. */
    PARK_OR_NEUTRAL,
    /** Parking brake must be applied. */
    PARKING_BRAKE_ON,
    /** Accelerator / driver throttle input must be released (at most 0.5 %). */
    NO_THROTTLE_INPUT,

    // ── Adapter capability ───────────────────────────────────────────────────
    /** Active adapter must support header mode. */
    ADAPTER_SUPPORTS_HEADERS,
    /** Active adapter must support ISO-TP multi-frame transport. */
    ADAPTER_SUPPORTS_ISOTP,

    // ── Vehicle profile ──────────────────────────────────────────────────────
    /** A vehicle profile must be selected before proceeding. */
    VEHICLE_PROFILE_REQUIRED,

    // ── User interaction ─────────────────────────────────────────────────────
    /** The user must explicitly confirm the operation before execution. */
    CONFIRMATION_REQUIRED,

    // ── Reporting ────────────────────────────────────────────────────────────
    /** A drive log must be active so the result is retained;
     *  [VehicleLiveState.durableLoggingActive] must be true. */
    REPORT_LOGGING_REQUIRED,
}
