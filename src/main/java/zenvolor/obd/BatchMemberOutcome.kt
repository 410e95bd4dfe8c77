package zenvolor.obd

/**
 * Per-member result of one batched PID request.
 */
sealed interface BatchMemberOutcome {
    /** A formatted value for the member. */
    data class Value(val display: String) : BatchMemberOutcome

    /** The reply was a definitive `NO DATA` for this member. */
    data object DefinitiveNoData : BatchMemberOutcome

    /** The batch reply carried nothing for this member. */
    data object Missing : BatchMemberOutcome

    /** The member's value could not be parsed. */
    data object ParseFailure : BatchMemberOutcome
}
