package zenvolor.obd

/**
 * Reads engine RPM via PID 010C.
 * Uses the catalog decoder and returns null when the reply cannot be decoded.
 */
object Mode01RpmReader {
    const val COMMAND = "010C"
    const val PID: Int = 0x0C

    /** Standard RPM formula: ((A * 256) + B) / 4. */
    fun decode(a: Int, b: Int): Int = ((a and 0xff) * 256 + (b and 0xff)) / 4

    /** Transact 010C, decode via catalog. Null when the payload is missing or undecodable. */
    fun read(transport: ObdTransport): Int? {
        val response = transport.transact(COMMAND)
        val tokens = ElmFrameParser.mode01Payload(response, PID) ?: return null
        // RPM needs both A and B, e.g. 1A F8 gives (26*256+248)/4 = 1726; a shorter payload
        // returns null.
        if (tokens.size < 2) return null
        val result = PidCatalogLoader.getByCommand()[COMMAND]?.decodeDisplay(tokens) ?: return null
        // Display text that is not an integer also yields null.
        return result.toIntOrNull()
    }
}
