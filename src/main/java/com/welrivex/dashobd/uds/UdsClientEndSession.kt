package com.welrivex.dashobd.uds

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Detiene el keep-alive y vuelve a la sesión de diagnóstico por defecto.
 * Los errores del envío quedan recogidos en el [Result].
 */
internal suspend fun UdsClient.endSession(keepAlive: Job): Result<UdsResult> {
    // Waiting for the keep-alive to finish first means it sends nothing after the session reset.
    keepAlive.cancelAndJoin()
    // Send failures become a failed Result instead of propagating out of cleanup.
    return runCatching {
        request(
            UdsCommand(
                service = UdsService.DIAGNOSTIC_SESSION_CONTROL,
                subfunction = DiagnosticSession.DEFAULT.id,
            ),
        )
    }
}
