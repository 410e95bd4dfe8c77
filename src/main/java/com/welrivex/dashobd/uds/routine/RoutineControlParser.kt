package com.welrivex.dashobd.uds.routine

object RoutineControlParser {
    /**
     * Parse a RoutineControl response payload. Returns null if [payload] is too short to be meaningful;
     * otherwise the status record is whatever follows the 3 echo bytes.
     */
    fun parse(payload: ByteArray): RoutineResponse? {
        // Needs the subfunction echo plus the two routine id bytes.
        if (payload.size < 3) return null
        val sub = payload[0].toInt() and 0xFF
        // Big-endian: bytes 0x02, 0x0F give id 0x020F.
        val id = ((payload[1].toInt() and 0xFF) shl 8) or (payload[2].toInt() and 0xFF)
        val record = if (payload.size > 3) payload.copyOfRange(3, payload.size) else ByteArray(0)
        return RoutineResponse(subfunction = sub, routineId = id, statusRecord = record)
    }
}
