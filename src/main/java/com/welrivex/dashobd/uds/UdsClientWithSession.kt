package com.welrivex.dashobd.uds

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ejecuta [block] con el keep-alive activo y, al terminar (también por error o
 * cancelación), cierra la sesión sin poder ser cancelado.
 */
internal suspend fun <T> UdsClient.withSession(block: suspend () -> T): T = coroutineScope {
    val keepAlive = launch { keepAliveLoop() }
    try {
        block()
    } finally {
        // NonCancellable lets the session reset still suspend and send after the scope is
        // cancelled.
        withContext(NonCancellable) {
            endSession(keepAlive)
        }
    }
}
