/*
 * Collapses concurrent reads that share a key into one call of dispatch. The first caller to take
 * the mutex becomes the owner, runs dispatch and completes a shared CompletableDeferred that later
 * callers for that key await. After it settles, the entry is removed under the mutex even if
 * cancelled, so a later read dispatches afresh.
 */
package zenvolor.obd

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SaeReadCoordinator {
    private val lock = Mutex()
    private val inFlight = LinkedHashMap<String, CompletableDeferred<SaeServiceResult>>()

    suspend fun read(
        key: String,
        dispatch: suspend () -> SaeServiceResult,
    ): SaeServiceResult {
        var isOwner = false
        val deferred = lock.withLock {
            var existing = inFlight[key]
            if (existing == null) {
                existing = CompletableDeferred()
                inFlight[key] = existing
                isOwner = true
            }
            existing
        }

        if (!isOwner) return deferred.await()

        try {
            // Give other callers for the same key a chance to attach before dispatching. Inside the
            // try, so a cancellation here still completes and removes the entry.
            yield()
            deferred.complete(dispatch())
        } catch (error: Throwable) {
            // Failures, including cancellation, reach the owner and every waiter through the
            // awaits.
            deferred.completeExceptionally(error)
        } finally {
            withContext(NonCancellable) {
                lock.withLock {
                    // The identity check removes only this owner's entry.
                    if (inFlight[key] === deferred) inFlight.remove(key)
                }
            }
        }
        return deferred.await()
    }
}
