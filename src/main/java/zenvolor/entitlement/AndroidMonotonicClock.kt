/*
 * Monotonic clock backed by Android's elapsedRealtime, which keeps counting through deep sleep.
 */
package zenvolor.entitlement

import android.os.SystemClock

object AndroidMonotonicClock : MonotonicClock {
    override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
}
