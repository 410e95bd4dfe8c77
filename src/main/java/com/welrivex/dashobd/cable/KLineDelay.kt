package com.welrivex.dashobd.cable

/**
 * Coroutine-friendly delay, injectable so the K-line handshake timing can be driven by a
 * different clock.
 */
interface KLineDelay {
    suspend fun waitMillis(millis: Long)
}
