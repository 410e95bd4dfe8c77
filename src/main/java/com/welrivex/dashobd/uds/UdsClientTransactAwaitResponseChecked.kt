package com.welrivex.dashobd.uds

internal suspend fun UdsClient.transactAwaitResponseChecked(
    admittedContext: Task11UdsRequestContext?,
    admittedChannel: Task11AdmittedUdsChannel?,
    addressing: UdsAddressingContext?,
): String {
    // Same precondition: admittedChannel must be non-null whenever admittedContext is.
    return if (admittedContext != null) {
        admittedChannel!!.awaitResponseWithFlowControlAdmitted(
            flowControlHex = "30 00 00",
            timeoutMs = p2StarMs,
            context = admittedContext,
        )
    } else {
        // Null addressing uses the overload without it, so no addressing argument reaches the
        // channel.
        if (addressing == null) {
            channel.awaitResponseWithFlowControl(
                timeoutMs = p2StarMs,
            )
        } else {
            channel.awaitResponseWithFlowControl(
                timeoutMs = p2StarMs,
                addressing = addressing,
            )
        }
    }
}
