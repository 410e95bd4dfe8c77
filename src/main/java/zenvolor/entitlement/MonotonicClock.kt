/*
 * Abstracts reading elapsed realtime in milliseconds behind a replaceable interface.
 */
package zenvolor.entitlement

interface MonotonicClock {
    fun elapsedRealtimeMillis(): Long
}
