/*
 * Suspends until every job in the list completes, joining them one by one in list order.
 */
package zenvolor.bt

import kotlinx.coroutines.Job

internal suspend fun disconnectAndJoin(toJoin: List<Job>) {
    toJoin.forEach { it.join() }
}
