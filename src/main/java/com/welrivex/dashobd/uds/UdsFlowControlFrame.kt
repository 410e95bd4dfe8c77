/*
 * Carries a flow control frame's status, block size and separation time.
 */
package com.welrivex.dashobd.uds

data class UdsFlowControlFrame(
    val status: UdsFlowControlStatus,
    val blockSize: Int,
    val separationTime: Int,
)
