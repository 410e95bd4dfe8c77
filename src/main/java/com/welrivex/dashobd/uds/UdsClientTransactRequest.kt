/*
 * Sends the hex request and reads the flow-controlled reply within p2StarMs, and only the
 * addressed call also passes maxFlowControlWait.
 */
package com.welrivex.dashobd.uds

internal suspend fun UdsClient.transactRequest(
    hex: String,
    addressing: UdsAddressingContext?,
): String = if (addressing == null) {
    channel.requestWithFlowControl(
        request = hex,
        readTimeoutMs = p2StarMs,
    )
} else {
    channel.requestWithFlowControl(
        request = hex,
        readTimeoutMs = p2StarMs,
        addressing = addressing,
        maxFlowControlWait = maxFlowControlWait,
    )
}
