/*
 * Compares request and response generations. Matching generations allow one publication. Stale
 * ones publish nothing and allow one reestablishment attempt only when the read is safe and the
 * budget is above zero.
 */
package com.welrivex.dashobd.regulated

object UdsSessionFence {
    fun evaluate(
        requestGeneration: Long,
        responseGeneration: Long,
        readSafe: Boolean,
        reestablishmentBudget: Int,
    ): UdsSessionFenceResult {
        require(reestablishmentBudget >= 0)
        if (requestGeneration == responseGeneration) {
            return UdsSessionFenceResult(UdsSessionFenceOutcome.CURRENT_GENERATION, 1, 0)
        }
        return UdsSessionFenceResult(
            UdsSessionFenceOutcome.STALE_GENERATION,
            0,
            if (readSafe && reestablishmentBudget > 0) 1 else 0,
        )
    }
}
