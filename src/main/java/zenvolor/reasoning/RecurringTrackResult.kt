package zenvolor.reasoning

/**
 * Result from tracking a recurring issue.
 */
sealed class RecurringTrackResult {

    /**
     * Carries no count, unlike [Recorded].
     */
    object Blocked : RecurringTrackResult()

    /**
     * The occurrence was recorded. [newOccurrences] is the count
     * of new occurrences detected.
     */
    data class Recorded(val newOccurrences: Int) : RecurringTrackResult()
}
