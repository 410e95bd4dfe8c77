package com.welrivex.dashobd.diagnostics

/**
 * Outcome of a single-module probe.
 */
enum class ProbeCause {
    OK,      // module replied; positive read response, possibly with DTCs
    VEHICLE, // vehicle-level no-reply or NRC (gateway, manufacturer protocol needed)
    /**
     * classify tests adapter errors before no-reply, so they never surface as VEHICLE.
     */
    ADAPTER, // bus / adapter error (this gateway can't do addressed reads)
    APP,     // unexpected app-side exception during the probe
}
