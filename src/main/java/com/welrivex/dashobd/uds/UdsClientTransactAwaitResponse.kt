package com.welrivex.dashobd.uds

/**
 * Espera la respuesta con control de flujo ISO-TP usando P2* como plazo.
 * Con contexto admitido usa el canal admitido; si no, el canal propio con el
 * direccionamiento dado.
 */
internal suspend fun UdsClient.transactAwaitResponse(
    admittedContext: AdmittedUdsRequestContext?,
    admittedChannel: AdmittedUdsChannel?,
    addressing: UdsAddressingContext,
): String {
    // A non-null admittedContext selects the admitted path, so admittedChannel must then be
    // non-null or `!!` throws.
    return if (admittedContext != null) {
        admittedChannel!!.awaitResponseWithFlowControlAdmitted(
            flowControl = "30 00 00",
            readTimeoutMs = p2StarMs,
            context = admittedContext,
        )
    } else {
        channel.awaitResponseWithFlowControl(
            readTimeoutMs = p2StarMs,
            addressing = addressing,
        )
    }
}
