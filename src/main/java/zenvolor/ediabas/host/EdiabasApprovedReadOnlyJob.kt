package zenvolor.ediabas.host

/**
 * A single read-only ECU job: SGBD name, job name and arguments,
 * none of which may be blank or contain whitespace.
 */
internal data class EdiabasApprovedReadOnlyJob(
    val sgbd: String,
    val job: String,
    val arguments: List<String> = emptyList(),
) {
    /**
     * An empty argument list is allowed; the blank and whitespace rules apply to each argument.
     */
    init {
        require(sgbd.isNotBlank() && sgbd.none(Char::isWhitespace))
        require(job.isNotBlank() && job.none(Char::isWhitespace))
        require(arguments.all { it.isNotBlank() && it.none(Char::isWhitespace) })
    }
}
