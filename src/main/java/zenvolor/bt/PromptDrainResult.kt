package zenvolor.bt

/**
 * Outcome of draining a transport up to the adapter prompt.
 */
sealed interface PromptDrainResult {

    data class CleanPrompt(val raw: String, val elapsedMs: Long) : PromptDrainResult

    /**
     * Carries only the time waited, since nothing was read.
     */
    data class NoResponse(val elapsedMs: Long) : PromptDrainResult

    data class Partial(val raw: String, val elapsedMs: Long) : PromptDrainResult

    /**
     * raw is optional because a failure can happen before any bytes arrive.
     */
    data class TransportFailure(val reason: String, val raw: String? = null) : PromptDrainResult
}
