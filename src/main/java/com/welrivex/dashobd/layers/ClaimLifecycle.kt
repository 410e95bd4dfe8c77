/*
 * Lists the five lifecycle states a ClaimRecord can report.
 */
package com.welrivex.dashobd.layers

internal enum class ClaimLifecycle {
    AWAITING_TRANSPORT_ENTRY,
    FIRST_FRAME_IN_FLIGHT,
    ACTIVE,
    FIRST_FRAME_FAILED,
    TERMINALIZED,
}
