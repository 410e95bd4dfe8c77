/*
 * Models host request outcomes as a sealed set of variants, so a when over them can be exhaustive.
 * Variants only hold data, and Accepted is the one without fields.
 */
package zenvolor.ediabas.host

sealed interface EdiabasHostResult {
    data object Accepted : EdiabasHostResult
    /**
     * resultSets defaults to an empty list, and resultSetCount is a separate value that nothing
     * here checks against its size.
     */
    data class ReadOnlyCompleted(
        val upstreamEngineType: String,
        val resolvedSgbd: String,
        val resultSetCount: Int,
        val resultSets: List<EdiabasHostResultSet> = emptyList()
    ) : EdiabasHostResult
    data class StaleGeneration(
        val requestGeneration: Long,
        val currentGeneration: Long
    ) : EdiabasHostResult
    data class OutcomeUnknown(
        val invalidatedGeneration: Long,
        val detail: String
    ) : EdiabasHostResult
    data class HostUnavailable(val state: EdiabasHostClientState) : EdiabasHostResult
    data class DataInstalled(
        val ecuDataDirectory: String,
        val corpusFingerprint: String
    ) : EdiabasHostResult
    data class Rejected(
        val code: EdiabasHostErrorCode,
        val detail: String
    ) : EdiabasHostResult
}
