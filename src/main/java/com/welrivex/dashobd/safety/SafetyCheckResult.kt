package com.welrivex.dashobd.safety

/**
 * Result of evaluating a single [OperationRequirement] against live vehicle / device state.
 */
sealed class SafetyCheckResult {
    /** The requirement is satisfied. */
    data object Pass : SafetyCheckResult()

    /**
     * The requirement is not satisfied.
     *
     * @property requirement Which gate failed.
     * @property userMessage Plain-language message for the user.
     * @property technicalDetail Optional technical context.
     */
    data class Fail(
        val requirement: OperationRequirement,
        val userMessage: String,
        val technicalDetail: String? = null,
    ) : SafetyCheckResult()
}
