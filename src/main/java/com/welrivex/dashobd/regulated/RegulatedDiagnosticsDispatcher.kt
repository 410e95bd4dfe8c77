package com.welrivex.dashobd.regulated

/**
 * Runs regulated work on the path RegulatedPathSelector chooses. The dispatcher for that path runs
 * only when the decision allows dispatch and [work]'s generation is still the current one; its
 * value is dropped if the generation moved on while it ran.
 */
class RegulatedDiagnosticsDispatcher(
    private val generationProvider: () -> Long,
    private val metadata: ZenvoLorRegulatedProductMetadata = ZenvoLorRegulatedProductMetadata.CURRENT,
) {
    data class Result(
        val decision: RegulatedPathDecision,
        val value: Any?,
        val stale: Boolean = false,
    )

    suspend fun dispatch(
        work: RegulatedWork,
        evidence: RegulatedPathEvidence,
        dispatchers: Map<RegulatedDiagnosticPath, suspend () -> Any?>,
    ): Result {
        val decision = RegulatedPathSelector.select(work.workKey, evidence, metadata)
        val path = decision.owner
        val dispatcher = path?.let { dispatchers[it] }
        if (!decision.dispatchAllowed || dispatcher == null) {
            val shown = if (decision.dispatchAllowed) decision.copy(dispatchAllowed = false) else decision
            return Result(shown, null)
        }
        if (generationProvider() != work.generation) return Result(decision.copy(dispatchAllowed = false), null, stale = true)
        val value = dispatcher()
        if (generationProvider() != work.generation) return Result(decision, null, stale = true)
        return Result(decision, value)
    }
}
