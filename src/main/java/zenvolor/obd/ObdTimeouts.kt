/*
 * Millisecond timeout constants. The first handshake rung allows 15 seconds, and later rungs allow
 * 8.
 */
package zenvolor.obd

object ObdTimeouts {
    const val HANDSHAKE_FIRST_RUNG_MS = 15_000L

    const val HANDSHAKE_RUNG_MS = 8_000L

    const val AT_COMMAND_MS = 2_000L

    const val RANGE_QUERY_MS = 3_000L

    const val ATZ_RESET_MS = 5_000L
}
