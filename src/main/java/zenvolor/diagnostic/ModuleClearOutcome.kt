package zenvolor.diagnostic

import zenvolor.snapshot.DiagnosticSnapshot

/** Result of one clear attempt. */
sealed interface ModuleClearOutcome {
    /**
     * Unlike CompletedWithoutEvidence, both snapshots are always present.
     */
    data class Success(
        val before: DiagnosticSnapshot,
        val after: DiagnosticSnapshot,
    ) : ModuleClearOutcome

    /** The clear ran, but its effect could not be established; snapshots are included where available. */
    data class CompletedWithoutEvidence(
        val reason: EvidenceFailureReason,
        val before: DiagnosticSnapshot? = null,
        val after: DiagnosticSnapshot? = null,
    ) : ModuleClearOutcome

    /**
     * Carries no snapshots or reason.
     */
    data object Cancelled : ModuleClearOutcome

    /** The clear was refused; [reason] says why. */
    data class Blocked(
        val reason: String,
    ) : ModuleClearOutcome

    /**
     * Typed reason, unlike Blocked's free-text string.
     */
    data class Failed(
        val reason: ModuleClearFailureReason,
    ) : ModuleClearOutcome
}
