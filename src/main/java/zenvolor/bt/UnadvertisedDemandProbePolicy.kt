/*
 * Decides whether a demanded command may be polled, probed or must wait, counting probe attempts
 * per session and command.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand

/**
 * 同一セッション・同一PIDごとの初回プローブを制限します。
 * 広報済みPIDはルーチンポーリングによって評価されます。
 */
class UnadvertisedDemandProbePolicy(
    private val maxInitialProbesPerSession: Int = 2,
) {
    private val attempts = LinkedHashMap<Pair<Long, PidCommand>, Int>()

    fun eligibility(
        command: PidCommand,
        demand: LivePidDemand?,
        advertised: Boolean,
        sessionId: Long,
        nowMs: Long,
    ): UnadvertisedDemandProbeEligibility {
        if (demand == null || demand.command != command) {
            return UnadvertisedDemandProbeEligibility.INACTIVE
        }

        if (advertised) {
            return UnadvertisedDemandProbeEligibility.ROUTINE
        }

        // With the default limit of 2, counts 0 and 1 give BOUNDED_PROBE, and a check after two
        // recordAttempt calls gives COOLDOWN; a new sessionId starts again at zero.
        return if (attempts[sessionId to command].orZero() < maxInitialProbesPerSession) {
            UnadvertisedDemandProbeEligibility.BOUNDED_PROBE
        } else {
            UnadvertisedDemandProbeEligibility.COOLDOWN
        }
    }

    /**
     * eligibility never counts, so this must be called for each probe actually sent.
     */
    fun recordAttempt(command: PidCommand, sessionId: Long) {
        val key = sessionId to command
        attempts[key] = attempts[key].orZero() + 1
    }

    private fun Int?.orZero(): Int = this ?: 0
}
