/*
 * Outcome of deciding whether a command may be polled or probed.
 */
package zenvolor.bt

enum class UnadvertisedDemandProbeEligibility {
    ROUTINE, BOUNDED_PROBE, COOLDOWN, INACTIVE
}
