/*
 * Describes the outcome of one probe stage for display, and its two factory functions are the
 * usual way to build one. success() fixes success to true and retryable to false, and leaves
 * technicalMessage null. failure() fixes success to false and lets the caller set the retry flag
 * and the action.
 */
package zenvolor.ui.settings

/**
 * Result of a probe stage.
 *
 * `userMessage` is the line shown by default; `technicalMessage` carries
 * optional diagnostic detail. `rawAdapterIdentity` and `latencyMillis` are
 * optional and null when unknown.
 */
data class ProbeResult(
    val stage: ProbeStage,
    val success: Boolean,
    val userMessage: String,
    val technicalMessage: String? = null,
    val rawAdapterIdentity: String? = null,
    val latencyMillis: Long? = null,
    val retryable: Boolean = true,
    val recommendedAction: ProbeRecommendedAction = ProbeRecommendedAction.RETRY,
) {
    companion object {
        /**
         * recommendedAction keeps its RETRY default even here, so code reading the action must
         * check success first.
         */
        fun success(
            stage: ProbeStage,
            userMessage: String,
            rawAdapterIdentity: String? = null,
            latencyMillis: Long? = null,
        ) = ProbeResult(
            stage = stage,
            success = true,
            userMessage = userMessage,
            rawAdapterIdentity = rawAdapterIdentity,
            latencyMillis = latencyMillis,
            retryable = false,
        )

        /**
         * Parameters follow a different order from the constructor: technicalMessage, retryable
         * and recommendedAction come before adapter identity and latency, so positional calls must
         * match this order.
         */
        fun failure(
            stage: ProbeStage,
            userMessage: String,
            technicalMessage: String? = null,
            retryable: Boolean = true,
            recommendedAction: ProbeRecommendedAction = ProbeRecommendedAction.RETRY,
            rawAdapterIdentity: String? = null,
            latencyMillis: Long? = null,
        ) = ProbeResult(
            stage = stage,
            success = false,
            userMessage = userMessage,
            technicalMessage = technicalMessage,
            rawAdapterIdentity = rawAdapterIdentity,
            latencyMillis = latencyMillis,
            retryable = retryable,
            recommendedAction = recommendedAction,
        )
    }
}
