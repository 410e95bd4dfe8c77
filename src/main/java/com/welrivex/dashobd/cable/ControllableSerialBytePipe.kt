package com.welrivex.dashobd.cable

/**
 * A [SerialBytePipe] that also exposes raw-serial line controls (baud rate and BREAK), kept
 * separate so a pure byte pipe stays simple.
 */
interface ControllableSerialBytePipe : SerialBytePipe {
    /** Reconfigures the link baud rate in place. */
    fun configureBaud(baudRate: Int)

    /** Asserts (true) / releases (false) the TX break. */
    fun setBreak(enabled: Boolean)
}
