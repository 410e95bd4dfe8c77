/*
 * Holds the timestamps for one telemetry poll and checks that they are in order.
 */
package zenvolor.bt

data class PidTelemetryTiming(
    val sessionOriginMs: Long,
    val pollStartMs: Long,
    val pollEndMs: Long,
    val observedMs: Long,
    val verifiedCanResponder: Boolean,
) {
    /**
     * Returns true only if the times never decrease along the chain; for example, origin 0, start
     * 5, end 9 and observed 12 passes.
     */
    fun valid(): Boolean =
        sessionOriginMs >= 0L &&
            pollStartMs >= sessionOriginMs &&
            pollEndMs >= pollStartMs &&
            observedMs >= pollEndMs
}
