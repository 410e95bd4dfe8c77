/*
 * Pairs one winning claim with the claims it superseded and why.
 */
package com.welrivex.dashobd.layers

data class OwnershipDecision(
    val winner: WorkClaim,
    val superseded: List<WorkClaim>,
    val reason: OwnershipDecisionReason,
)
