/*
 * Suspends the caller until the single given job has completed.
 */
package zenvolor.bt

import kotlinx.coroutines.Job

internal suspend fun disconnectForCancelledLiveTest(operation: Job) {
    operation.join()
}
