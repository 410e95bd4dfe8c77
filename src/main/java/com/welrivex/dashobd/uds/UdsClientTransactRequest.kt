package com.welrivex.dashobd.uds

internal suspend fun UdsClient.transactRequest(
    hex: String,
    addressing: UdsAddressingContext?,
): String = if (addressing == null) {
    channel.requestWithFlowControl(
        commandHex = hex,
        timeoutMs = p2StarMs,
    )
} else {
    // maxFlowControlWait is forwarded only when addressing is given.
    channel.requestWithFlowControl(
        commandHex = hex,
        timeoutMs = p2StarMs,
        addressing = addressing,
        maxFlowControlWait = maxFlowControlWait,
    )
}
