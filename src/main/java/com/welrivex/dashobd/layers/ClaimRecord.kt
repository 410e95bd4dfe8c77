/*
 * Immutable snapshot of one dispatch claim; every field is a val and the terminal evidence may be
 * null.
 */
package com.welrivex.dashobd.layers

internal class ClaimRecord(
    val request: PhysicalDispatchRequest,
    val evidence: PhysicalDispatchEvidence,
    val claimCount: Int,
    val transportEntered: Boolean,
    val lifecycle: ClaimLifecycle,
    val terminalEvidence: PhysicalTerminalEvidence?,
)
