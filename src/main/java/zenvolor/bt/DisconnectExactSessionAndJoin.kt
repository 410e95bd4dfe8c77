/*
 * Waits for each given job to finish, in list order, returning immediately for an empty list.
 */
package zenvolor.bt

import kotlinx.coroutines.Job

internal suspend fun disconnectExactSessionAndJoin(
    jobs: List<Job>
) {
    jobs.forEach { it.join() }
}
