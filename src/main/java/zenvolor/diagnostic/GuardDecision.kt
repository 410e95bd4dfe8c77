package zenvolor.diagnostic

/** Outcome of a guard check. */
public sealed interface GuardDecision {
    /** All checks passed. */
    public data object Approved : GuardDecision

    /** Blocked for the given [reason]. */
    public data class Blocked(val reason: String) : GuardDecision
}
