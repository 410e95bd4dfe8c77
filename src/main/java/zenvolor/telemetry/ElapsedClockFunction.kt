/*
 * Adapts the monotonic clock into a plain () -> Long that returns elapsed-realtime milliseconds.
 */
package zenvolor.telemetry

import zenvolor.entitlement.AndroidMonotonicClock

internal class ElapsedClockFunction(
    private val receiver: AndroidMonotonicClock,
) : () -> Long {
    override fun invoke(): Long = receiver.elapsedRealtimeMillis()
}
