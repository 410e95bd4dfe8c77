/*
 * Tracks definitive no-data probe outcomes per session and per command, and turns each recorded
 * outcome into an UnsupportedDecision. beginSession and bindScope set the active session and scope
 * that record and resetForPolicyChange use, and both first clear the previous session's counts and
 * cooldowns. record returns None without an active session. A Persist decision also needs a bound
 * scope, under which the IDs of sessions that reported no-data are kept across sessions.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand
import zenvolor.obd.ProbeOutcome

class UnsupportedEvidenceTracker(private val cooldownMs: Long = 20_000L) {
    private var activeScope: UnsupportedEvidenceScope? = null
    private var activeSession: String? = null
    /**
     * Any nonzero count makes the command ineligible for that session in isProbeEligible.
     */
    private val sessionCounts = mutableMapOf<Pair<String, PidCommand>, Int>()
    /**
     * This outlives session changes, which lets a later session under the same scope reach
     * Persist.
     */
    private val sessionsWithDefinitiveNoData = mutableMapOf<Pair<UnsupportedEvidenceScope, PidCommand>, MutableSet<String>>()
    private val cooldownUntil = mutableMapOf<Pair<String, PidCommand>, Long>()

    fun beginSession(sessionId: String) {
        activeSession?.let(::clearSessionTransientEvidence)
        activeSession = sessionId
        // Until bindScope runs for the new session, record can only return SessionSuppress.
        activeScope = null
    }

    fun bindScope(scope: UnsupportedEvidenceScope) {
        // Rebinding the same scope keeps the current session's counts and cooldowns.
        if (activeScope == scope) return
        activeSession?.let(::clearSessionTransientEvidence)
        activeScope = scope
    }

    fun resetForPolicyChange(preserveCommands: Set<PidCommand> = emptySet()) {
        activeSession?.let { clearSessionTransientEvidence(it, preserveCommands) }
        // Only the active scope's cross-session evidence is dropped, and preserved commands keep
        // theirs.
        activeScope?.let { scope -> sessionsWithDefinitiveNoData.keys.removeAll { it.first == scope && it.second !in preserveCommands } }
    }

    fun isProbeEligible(command: PidCommand, sessionId: String, nowMs: Long): Boolean =
        sessionCounts[sessionId to command] ?: 0 == 0 && nowMs >= (cooldownUntil[sessionId to command] ?: Long.MIN_VALUE)

    /**
     * Definitive no-data from one session suppresses the command for that session; the same outcome
     * from another session under the same bound scope persists it. Without a bound scope it only
     * suppresses.
     */
    fun record(command: PidCommand, outcome: ProbeOutcome, nowMs: Long): UnsupportedDecision {
        val sessionId = activeSession ?: return UnsupportedDecision.None
        return when (outcome) {
            is ProbeOutcome.Value -> {
                sessionCounts.remove(sessionId to command)
                cooldownUntil.remove(sessionId to command)
                activeScope?.let { sessionsWithDefinitiveNoData.remove(it to command) }
                UnsupportedDecision.Restore
            }
            // Non-definitive failures change no state.
            ProbeOutcome.Timeout, is ProbeOutcome.TransportFailure, is ProbeOutcome.ParseFailure -> UnsupportedDecision.None
            ProbeOutcome.DefinitiveNoData -> {
                sessionCounts[sessionId to command] = (sessionCounts[sessionId to command] ?: 0) + 1
                val currentScope = activeScope ?: return UnsupportedDecision.SessionSuppress
                val sessions = sessionsWithDefinitiveNoData.getOrPut(currentScope to command) { mutableSetOf() }
                // Example: session A records no-data, so the set is {A} and the result is
                // SessionSuppress; then session B records no-data, A differs from B, and the
                // result is Persist.
                val differentSession = sessions.any { it != sessionId }
                sessions += sessionId
                if (differentSession) UnsupportedDecision.Persist else UnsupportedDecision.SessionSuppress
            }
        }
    }

    private fun clearSessionTransientEvidence(sessionId: String, preserveCommands: Set<PidCommand> = emptySet()) {
        sessionCounts.keys.removeAll { it.first == sessionId && it.second !in preserveCommands }
        cooldownUntil.keys.removeAll { it.first == sessionId && it.second !in preserveCommands }
    }
}
