/*
 * Reasons an operation was not dispatched; the last two occur before a claim.
 */
package com.welrivex.dashobd.layers

enum class NonDispatchReason {
    SUPERSEDED,
    INAPPLICABLE,
    DENIED_BEFORE_CLAIM,
    CANCELLED_BEFORE_CLAIM,
}
