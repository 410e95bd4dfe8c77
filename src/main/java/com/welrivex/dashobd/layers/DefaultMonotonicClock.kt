/*
 * Milliseconds elapsed on the monotonic clock since this object was first initialized.
 */
package com.welrivex.dashobd.layers

import kotlin.time.TimeSource

internal object DefaultMonotonicClock {
    private val origin = TimeSource.Monotonic.markNow()

    fun nowMs(): Long = origin.elapsedNow().inWholeMilliseconds
}
