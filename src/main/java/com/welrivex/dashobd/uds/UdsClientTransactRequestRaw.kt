package com.welrivex.dashobd.uds

/**
 * Envía [hex] y espera la respuesta con control de flujo ISO-TP. Con contexto
 * admitido usa el canal admitido; si no, el canal propio.
 */
internal suspend fun UdsClient.transactRequestRaw(
    admittedContext: AdmittedUdsRequestContext?,
    admittedChannel: AdmittedUdsChannel?,
    hex: String,
    addressing: UdsAddressingContext?,
): String {
    return if (admittedContext != null) {
        // The admitted path passes its flow-control frame explicitly and requires a non-null
        // admittedChannel.
        admittedChannel!!.requestWithFlowControlAdmitted(
            payload = hex,
            flowControl = "30 00 00",
            readTimeoutMs = p2StarMs,
            context = admittedContext,
            maxFlowControlWait = maxFlowControlWait,
        )
    } else {
        // Without addressing, maxFlowControlWait is not passed; only the addressed branch forwards
        // it.
        if (addressing == null) {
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
    }
}
