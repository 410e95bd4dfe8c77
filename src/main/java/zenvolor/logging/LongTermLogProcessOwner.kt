/*
 * Runs one long-term log buffer at a time. start reserves a lifetime from the service under the
 * ownership lock. A coroutine then starts the entry under the transitions mutex and stores its
 * buffer as current. Capture sinks feed samples into that buffer and trigger background flushes or
 * closes. A buffer whose flush or close does not return Updated moves to recovery, and new starts
 * are Blocked while current or recovery is set. Results are published through lastResult.
 */
package zenvolor.logging

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns the active long-term log buffer and publishes start, flush and close results. */
class LongTermLogProcessOwner(
    private val service: LongTermLogService,
    private val scope: CoroutineScope,
) {

        /**
         * Volatile because captureSink, activeEntry and bufferedCount read it without holding the
         * transitions mutex.
         */
        @Volatile private var current: LongTermLogBuffer? = null
        /**
         * Keeps a buffer whose flush or close failed, so flush, close and bufferedCount can still
         * reach it and start keeps returning Blocked.
         */
        @Volatile private var recovery: LongTermLogBuffer? = null
        /**
         * Guarded by ownership; once set, start never prepares a lifetime and always ends Blocked.
         */
        private var retired = false
        private val transitions = Mutex()
        private val ownership = Any()
        /**
         * Lifetimes whose start coroutine has not finished yet. close forwards requestClose to
         * each of them, so a start racing with close still learns of the close.
         */
        private val pending = mutableSetOf<LongTermCommercialLifetime>()
        private val result = MutableStateFlow<LongTermLogResult>(LongTermLogResult.Updated)

        val lastResult: StateFlow<LongTermLogResult> = result.asStateFlow()

        fun start(
            session: String,
            vehicle: String,
            adapter: String,
            motorcycle: Boolean = false,
        ): Deferred<LongTermLogResult> {
            // Preparing under ownership means a concurrent close either finds this lifetime in
            // pending or sees it was never prepared because retire already set retired.
            val productLifetime = synchronized(ownership) {
                if (retired) {
                    null
                } else {
                    service.prepareStart()?.also { pending += it }
                }
            }
            return scope.async {
                try {
                transitions.withLock {
                    val lifetime = productLifetime
                    // Blocked covers three cases: the owner is retired, prepareStart returned
                    // null, or another buffer is still current or in recovery.
                    val outcome = if (lifetime == null || current != null || recovery != null) {
                        LongTermLogResult.Blocked
                    } else {
                        service.startPrepared(
                            lifetime = lifetime,
                            sessionId = session,
                            vehicleProfileId = vehicle,
                            adapterProfileId = adapter,
                            isMotorcycleBeta = motorcycle,
                        ).let { started ->
                            val completed = when (started) {
                                is LongTermLogResult.EntryStarted -> {
                                    // Throws if the service has no buffer for the entry it just
                                    // reported as started; the finally block still drops the
                                    // lifetime from pending.
                                    val owned = requireNotNull(service.bufferFor(started.entryId))
                                    current = owned
                                    // A buffer that already refuses samples is closed right away.
                                    if (!owned.acceptsNewSamples()) {
                                        // An Updated close is turned into Blocked because the
                                        // entry never took samples; any other close result is
                                        // passed on unchanged.
                                        finishClose(owned).let {
                                            if (it == LongTermLogResult.Updated) LongTermLogResult.Blocked else it
                                        }
                                    } else {
                                        started
                                    }
                                }
                                is LongTermLogResult.Failed -> {
                                    // Stores whatever completion the service still holds, which
                                    // may be null.
                                    recovery = service.pendingCompletion()
                                    started
                                }
                                else -> started
                            }
                            // A close completion already recorded on the lifetime, for example
                            // from close() during this start, wins for lastResult, while the
                            // caller's deferred still gets completed.
                            result.value = lifetime.closeCompletion() ?: completed
                            completed
                        }
                    }
                    outcome
                }
                } finally {
                    synchronized(ownership) {
                        // Runs whether the start succeeded, was blocked or threw.
                        productLifetime?.let(pending::remove)
                    }
                }
            }
        }

        /**
         * With no argument it binds to the current entry. The sink keeps the buffer it captured,
         * so samples go to that buffer even after it stops being current.
         */
        fun captureSink(expectedEntry: String? = current?.entryId): LongTermObservationSink? {
            val owned = current ?: return null
            if (expectedEntry == null || owned.entryId != expectedEntry) return null
            return LongTermObservationSink { samples ->
                owned.add(samples).also {
                    // Updated may trigger a background flush; any other result from add closes the
                    // buffer.
                    if (it == LongTermLogResult.Updated) {
                        if (owned.shouldFlush()) flushOwned(owned)
                    } else {
                        closeOwned(owned)
                    }
                }
            }
        }

        /** Closes the owned buffer once it no longer accepts new samples. */
        fun onAccessChanged() {
            // Calls acceptsNewSamples on each lifetime still starting; the returned values are
            // discarded.
            synchronized(ownership) { pending.forEach { it.acceptsNewSamples() } }
            current?.takeIf { !it.acceptsNewSamples() }?.let(::closeOwned)
        }

        private fun flushOwned(owned: LongTermLogBuffer) {
            scope.launch {
                // The flush runs outside the mutex. Its result is applied only if the buffer is
                // still current, so results for a buffer in recovery or already replaced are
                // dropped.
                val flushed = owned.flush()
                transitions.withLock {
                    if (current === owned) {
                        if (flushed != LongTermLogResult.Updated) {
                            current = null
                            recovery = owned
                        }
                        result.value = flushed
                    }
                }
            }
        }

        fun flush() {
            (current ?: recovery)?.let(::flushOwned)
        }

        /**
         * Falls back to the recovery buffer, and returns 0 when neither is set.
         */
        fun bufferedCount(): Int =
            (current ?: recovery)?.bufferedSampleCount() ?: 0

        fun activeEntry(): String? = current?.entryId

        fun close(
            activeDtcs: List<String> = emptyList(),
            pendingDtcs: List<String> = emptyList(),
            milOn: Boolean = false,
        ): Deferred<LongTermLogResult> {
            // Taken once, so pending starts and the buffer get the same end time and copied lists.
            val ended = System.currentTimeMillis()
            val active = activeDtcs.toList()
            val inactive = pendingDtcs.toList()
            // Pending starts and the buffer are read under the same lock that start uses to
            // register.
            val (owned, pendingStarts) = synchronized(ownership) {
                val pendingStarts = pending.toList()
                pendingStarts.forEach {
                    it.requestClose(ended, active, inactive, milOn)
                }
                (current ?: recovery) to pendingStarts
            }
            return closeOwned(
                owned,
                active,
                inactive,
                milOn,
                ended,
                pendingStarts,
            )
        }

        /** Stops new starts, closes the active log and cancels the scope's job. */
        suspend fun retire() {
            // retired is set first so no new start can slip in. requireNotNull throws if the scope
            // has no Job.
            synchronized(ownership) { retired = true }
            close().await()
            requireNotNull(scope.coroutineContext[Job]).cancelAndJoin()
        }

        private fun closeOwned(
            owned: LongTermLogBuffer?,
            activeDtcs: List<String> = emptyList(),
            pendingDtcs: List<String> = emptyList(),
            milOn: Boolean = false,
            endedAt: Long = System.currentTimeMillis(),
            pendingStarts: List<LongTermCommercialLifetime> = emptyList(),
        ): Deferred<LongTermLogResult> {
            val active = activeDtcs.toList()
            val inactive = pendingDtcs.toList()
            // The close is requested on the buffer right away, before the locked part runs in the
            // background.
            owned?.requestClose(
                endedAt,
                active,
                inactive,
                milOn,
            )
            val completion = CompletableDeferred<LongTermLogResult>()
            scope.launch {
                // NonCancellable lets the close finish and publish even if the scope is cancelled
                // while waiting for the mutex.
                val closed = withContext(NonCancellable) {
                    transitions.withLock {
                        if (owned == null) {
                            // With no buffer, the first non-Updated completion wins, then the
                            // first Updated one, then NotFound. For example, [Updated, Failed]
                            // yields Failed.
                            pendingStarts.mapNotNull(
                                LongTermCommercialLifetime::closeCompletion,
                            ).let { completions ->
                                completions.firstOrNull {
                                    it != LongTermLogResult.Updated
                                } ?: completions.firstOrNull()
                                    ?: LongTermLogResult.NotFound
                            }
                        } else {
                            finishClose(
                                owned,
                                active,
                                inactive,
                                milOn,
                                endedAt,
                            )
                        }
                    }
                }
                completion.complete(closed)
            }.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    completion.completeExceptionally(throwable)
                }
            }
            return completion
        }

        private suspend fun finishClose(
            owned: LongTermLogBuffer,
            activeDtcs: List<String> = emptyList(),
            pendingDtcs: List<String> = emptyList(),
            milOn: Boolean = false,
            endedAt: Long = System.currentTimeMillis(),
        ): LongTermLogResult {
            val closed = owned.close(endedAt, activeDtcs, pendingDtcs, milOn)
            // State changes only while this owner still holds the buffer. Updated clears recovery;
            // any other result keeps the buffer in recovery for another close.
            if (current === owned || recovery === owned) {
                if (current === owned) current = null
                recovery = if (closed == LongTermLogResult.Updated) null else owned
                result.value = closed
            }
            // Released whether or not the buffer was still owned.
            service.releaseClosed(owned, closed)
            return closed
        }

}
