/*
 * Waits for a flow-controlled response within p2StarMs: through the admitted channel when a
 * context is given, otherwise through the client's channel, with or without addressing.
 */
package com.welrivex.dashobd.uds

internal suspend fun UdsClient.transactAwaitResponseChecked(
    admittedContext: AdmittedUdsRequestContext?,
    admittedChannel: AdmittedUdsChannel?,
    addressing: UdsAddressingContext?,
): String {
    return if (admittedContext != null) {
        // A non-null context needs a non-null admitted channel, or this throws.
        admittedChannel!!.awaitResponseWithFlowControlAdmitted(
            flowControl = "30 00 00",
            readTimeoutMs = p2StarMs,
            context = admittedContext,
        )
    } else {
        if (addressing == null) {
            channel.awaitResponseWithFlowControl(
                readTimeoutMs = p2StarMs,
            )
        } else {
            channel.awaitResponseWithFlowControl(
                readTimeoutMs = p2StarMs,
                addressing = addressing,
            )
        }
    }
}
