/*
 * Wraps coroutine delay, suspending for the given milliseconds without blocking a thread.
 */
package zenvolor.obd

import kotlinx.coroutines.delay

internal suspend fun delayMillis(millis: Long) = delay(millis)
