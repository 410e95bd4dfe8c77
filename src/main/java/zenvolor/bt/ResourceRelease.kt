package zenvolor.bt

import java.io.IOException

/**
 * Idempotent release owner for a single closeable resource. Only one close
 * attempt runs at a time, success makes every later close a no-op, and a
 * failed close may be retried when [retryAfterFailure] is set.
 */
class ResourceRelease(
    private val closeAction: () -> Unit,
    private val retryAfterFailure: Boolean = true
) : AutoCloseable {

    @Volatile
    var state: ResourceReleaseState = ResourceReleaseState.OWNED
        private set

    private var failure: Throwable? = null

    override fun close() {
        // State is checked and marked RELEASING under the lock. closeAction then runs outside it,
        // so a concurrent close fails fast instead of waiting.
        synchronized(this) {
            when (state) {
                ResourceReleaseState.RELEASED -> return
                // failure is null unless an earlier attempt failed.
                ResourceReleaseState.RELEASING -> throw IOException("Resource release remains unresolved", failure)
                ResourceReleaseState.UNRESOLVED -> {
                    // Without retries, the first failed close is final.
                    if (!retryAfterFailure) throw IOException("Resource release remains unresolved", failure)
                }
                ResourceReleaseState.OWNED -> Unit
            }
            state = ResourceReleaseState.RELEASING
        }

        try {
            closeAction()
            synchronized(this) { state = ResourceReleaseState.RELEASED }
        } catch (t: Throwable) {
            synchronized(this) {
                failure = t
                state = ResourceReleaseState.UNRESOLVED
            }
            throw IOException("Resource release remains unresolved", t)
        }
    }
}
