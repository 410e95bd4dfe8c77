/*
 * Lists the reasons an ownership decision can record for its winner.
 */
package com.welrivex.dashobd.layers

enum class OwnershipDecisionReason {
    ONLY_CLAIMANT,
    HIGHER_SPECIFICITY,
    CANONICAL_BASELINE,
    PROVIDER_ID_TIE_BREAK,
}
