package com.welrivex.dashobd.protocol

/**
 * Maps the numeric ELM327 protocol numbers to protocol families and header formats.
 *
 * Protocols 6 and 8 use 11-bit CAN headers; 7, 9 and 10 use 29-bit headers; the rest are legacy.
 */
object ProtocolMapping {

    /**
     * Protocol 10 maps to J1939, yet it shares the 29-bit header with 7 and 9.
     */
    fun family(elm: Int): DiagnosticProtocolFamily = when (elm) {
        1, 2 -> DiagnosticProtocolFamily.CLASSIC_OBD2
        3 -> DiagnosticProtocolFamily.K_LINE
        4, 5 -> DiagnosticProtocolFamily.KWP2000
        6, 7, 8, 9 -> DiagnosticProtocolFamily.CAN
        10 -> DiagnosticProtocolFamily.J1939
        else -> DiagnosticProtocolFamily.UNKNOWN
    }

    /**
     * Any number outside 6..10, including 0, falls back to LEGACY.
     */
    fun header(elm: Int): HeaderFormat = when (elm) {
        6, 8 -> HeaderFormat.CAN_11BIT
        7, 9, 10 -> HeaderFormat.CAN_29BIT
        else -> HeaderFormat.LEGACY
    }
}
