package zenvolor.bt

/** Decision produced by [UnsupportedEvidenceTracker] for the evidence just observed. */
sealed interface UnsupportedDecision {
    data object None : UnsupportedDecision
    data object SessionSuppress : UnsupportedDecision
    /**
     * Returned only once a second, different session reports definitive no-data under the same
     * scope.
     */
    data object Persist : UnsupportedDecision
    data object Restore : UnsupportedDecision
    data class Cooldown(val untilMs: Long) : UnsupportedDecision
}
