/*
 * Fence decision with counts; UdsSessionFence sets each count to 0 or 1.
 */
package com.welrivex.dashobd.regulated

data class UdsSessionFenceResult(
    val outcome: UdsSessionFenceOutcome,
    val publicationCount: Int,
    val reestablishmentAttempts: Int,
)
