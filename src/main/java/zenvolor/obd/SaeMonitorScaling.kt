/*
 * Decodes one to four big-endian bytes as an optionally two's-complement value times factor,
 * returning null on bad length, non-finite factor or non-finite result.
 */
package zenvolor.obd

object SaeMonitorScaling {
    fun decode(bytes: List<Int>, signed: Boolean, factor: Double): Double? {
        if (bytes.isEmpty() || bytes.size > 4 || !factor.isFinite()) return null
        var raw = 0L
        for (b in bytes) {
            raw = (raw shl 8) or (b and 0xFF).toLong()
        }
        // Sign-extend from the top bit of the given byte width
        if (signed && raw and (1L shl (bytes.size * 8 - 1)) != 0L) {
            // For example, bytes FF,FE give raw 65534, the top bit is set, and subtracting 65536
            // yields -2.
            raw -= 1L shl (bytes.size * 8)
        }
        return (raw * factor).takeIf(Double::isFinite)
    }
}
