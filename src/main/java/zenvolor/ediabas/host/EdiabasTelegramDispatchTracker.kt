package zenvolor.ediabas.host

import zenvolor.bt.ActiveDiagnosticBorrow
import java.util.concurrent.atomic.AtomicReference

/**
 * Tracks the dispatch state of telegram requests so that a cancellation can tell whether the
 * request was still before dispatch or may already have been written.
 *
 * @property invalidateGeneration receives the session generation when an already completed
 * exchange is cancelled afterwards.
 */
class EdiabasTelegramDispatchTracker(
    private val invalidateGeneration: (Long) -> Unit = {},
    private val beforeLeasePublication: () -> Unit = {},
) {
    private val active = AtomicReference<Lease?>()
    // Insertion order keeps the oldest tombstone at first(), which the eviction in cancel relies
    // on.
    private val cancelledBeforeEnter = linkedSetOf<RequestKey>()
    private val cancellationLock = Any()

    /**
     * Publishes a lease for the request, unless it was cancelled beforehand or the active lease
     * cannot be replaced yet.
     */
    fun enter(
        request: EdiabasTelegramCallbackRequest,
        borrow: ActiveDiagnosticBorrow,
    ): Lease? {
        // Runs outside the lock, before the lease exists, so the hook never holds
        // cancellationLock.
        beforeLeasePublication()
        val lease = Lease(request, borrow)
        synchronized(cancellationLock) {
            // A cancel that arrived before enter refuses publication, and the tombstone is used up
            // by this single refusal.
            if (cancelledBeforeEnter.remove(key(request))) {
                return null
            }
            val previous = active.get()
            // A lease still before dispatch or mid-write is never overwritten, so the new request
            // is refused instead.
            if (previous != null && !previous.canBeReplaced()) {
                return null
            }
            active.set(lease)
            return lease
        }
    }

    fun consumeCancellationBeforeBorrow(request: EdiabasTelegramCallbackRequest): Boolean =
        synchronized(cancellationLock) {
            cancelledBeforeEnter.remove(key(request))
        }

    /**
     * Cancels the active lease if it matches the request; otherwise records a bounded
     * pre-dispatch tombstone so a later [enter] for the request is refused.
     */
    fun cancel(request: EdiabasTelegramCallbackRequest): EdiabasTelegramCancellationDisposition {
        // Lookup and tombstone insert share the lock, so enter cannot publish between the check
        // and the record. Lease.cancel runs after the lock is released.
        val lease = synchronized(cancellationLock) {
            val activeLease = active.get()
            when {
                activeLease?.matches(request) == true -> {
                    activeLease
                }
                else -> {
                    cancelledBeforeEnter += key(request)
                    // Bounded to 128: the 129th tombstone evicts the oldest, whose later enter is
                    // then no longer refused.
                    while (cancelledBeforeEnter.size > MAX_PRE_DISPATCH_TOMBSTONES) {
                        val oldest = cancelledBeforeEnter.first()
                        cancelledBeforeEnter.remove(oldest)
                    }
                    null
                }
            }
        }
        // With no matching lease, the request counts as cancelled before dispatch.
        return lease?.cancel() ?: EdiabasTelegramCancellationDisposition.PRE_DISPATCH
    }

    /**
     * Drops the tombstones of the execution. Only a lease belonging to the same execution is
     * cleared, so a delayed call from one execution cannot release a request of another.
     */
    fun completeExecution(executionId: Long) {
        synchronized(cancellationLock) {
            cancelledBeforeEnter.removeAll { it.executionId == executionId }
            val lease = active.get() ?: return
            // A lease before dispatch or mid-write stays active even when its execution completes.
            if (lease.belongsTo(executionId) && lease.canBeReplaced()) active.set(null)
        }
    }

    internal fun trackedCount(): Int = synchronized(cancellationLock) {
        cancelledBeforeEnter.size + (if (active.get() == null) 0 else 1)
    }

    private fun key(request: EdiabasTelegramCallbackRequest) = RequestKey(
        executionId = request.executionId,
        correlationId = request.correlationId,
        sessionId = request.session.sessionId,
        generation = request.session.generation,
    )

    /** Dispatch state of one published request. */
    inner class Lease internal constructor(
        private val request: EdiabasTelegramCallbackRequest,
        private val borrow: ActiveDiagnosticBorrow,
    ) {
        private val state = AtomicReference(State.PRE_DISPATCH)

        fun beginWrite(): Boolean = state.compareAndSet(State.PRE_DISPATCH, State.WRITE_STARTED)

        fun cancel(): EdiabasTelegramCancellationDisposition {
            // Retries when a concurrent beginWrite or finish changes the state between get and
            // compareAndSet.
            while (true) {
                when (state.get()) {
                    State.PRE_DISPATCH -> if (
                        state.compareAndSet(State.PRE_DISPATCH, State.PRE_DISPATCH_CANCELLED)
                    ) return EdiabasTelegramCancellationDisposition.PRE_DISPATCH
                    State.PRE_DISPATCH_CANCELLED -> return EdiabasTelegramCancellationDisposition.PRE_DISPATCH
                    State.WRITE_STARTED -> if (
                        state.compareAndSet(State.WRITE_STARTED, State.POST_DISPATCH_CLOSED)
                    ) {
                        borrow.invalidateAfterAmbiguousWrite()
                        return EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED
                    }
                    State.POST_DISPATCH_CLOSED -> return EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED
                    // A completed exchange cancelled afterwards also invalidates its session
                    // generation, not only the borrow.
                    State.COMPLETED -> if (
                        state.compareAndSet(State.COMPLETED, State.POST_DISPATCH_CLOSED)
                    ) {
                        borrow.invalidateAfterAmbiguousWrite()
                        invalidateGeneration(request.session.generation)
                        return EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED
                    }
                }
            }
        }

        fun wasClosedAfterDispatch(): Boolean = state.get() == State.POST_DISPATCH_CLOSED

        fun finish() {
            // Has no effect unless a write started, so a cancelled lease stays closed.
            state.compareAndSet(State.WRITE_STARTED, State.COMPLETED)
        }

        internal fun canBeReplaced(): Boolean = when (state.get()) {
            State.PRE_DISPATCH -> false
            State.PRE_DISPATCH_CANCELLED -> true
            State.WRITE_STARTED -> false
            State.POST_DISPATCH_CLOSED,
            State.COMPLETED,
            -> true
        }

        internal fun matches(candidate: EdiabasTelegramCallbackRequest): Boolean =
            key(request) == key(candidate)

        internal fun belongsTo(executionId: Long): Boolean = request.executionId == executionId
    }

    // Session id and generation are part of the key, so an equal correlation id in another session
    // never matches.
    private data class RequestKey(
        val executionId: Long,
        val correlationId: Long,
        val sessionId: String,
        val generation: Long,
    )

    private enum class State {
        PRE_DISPATCH,
        PRE_DISPATCH_CANCELLED,
        WRITE_STARTED,
        POST_DISPATCH_CLOSED,
        COMPLETED,
    }

    private companion object {
        const val MAX_PRE_DISPATCH_TOMBSTONES = 128
    }
}
