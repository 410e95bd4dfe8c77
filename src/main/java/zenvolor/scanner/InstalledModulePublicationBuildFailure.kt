/*
 * Lists the ways a publication build can fail, and each variant carries the values that disagreed
 * so a caller can report them.
 */
package zenvolor.scanner

sealed interface InstalledModulePublicationBuildFailure {
    data class InvalidExpectedGeneration(val value: Long) : InstalledModulePublicationBuildFailure
    /**
     * Both mismatch variants keep the expected value first and the observed value second.
     */
    data class InputGenerationMismatch(val expected: Long, val observed: Long) : InstalledModulePublicationBuildFailure
    data object UnexpectedTransactionForNonSuccess : InstalledModulePublicationBuildFailure
    data object MissingReconciledTransaction : InstalledModulePublicationBuildFailure
    data class OutcomeGenerationMismatch(val expected: Long, val observed: Long) : InstalledModulePublicationBuildFailure
}
