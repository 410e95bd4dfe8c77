/*
 * Runs one block on a shared daemon thread pool and lets callers wait for it, read its result,
 * interrupt it or be called back when it exits. launch must be called once; it registers the
 * worker with the owner that was current on the preparing thread and then submits execute. execute
 * installs that owner around the block, and complete runs at the end to unregister, fire callbacks
 * and open the latch.
 */
package zenvolor.bt

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class TransportWorker<T> private constructor(
    private val owner: TransportResourceOwner?,
    private val block: () -> T,
) {
    data class Observation(
        val id: Long,
        val bodyExited: Boolean,
    )

    private val observationId = nextObservationId.incrementAndGet()
    /**
     * Counted down only after the exit callbacks have run, so a true result from await means they
     * are done.
     */
    private val completion = CountDownLatch(1)
    private val callbacks = ArrayList<() -> Unit>()

    @Volatile private var result: Result<T>? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var interruptionRequested = false
    @Volatile private var bodyExited = false

    private var started = false
    /**
     * Guarded by callbacks; once it is set, onExit runs new callbacks at once instead of queueing
     * them.
     */
    private var notificationsReady = false

    val exited: Boolean
        get() = bodyExited

    internal fun observation(): Observation = Observation(observationId, bodyExited)

    fun interrupt() {
        interruptionRequested = true
        thread?.interrupt()
    }

    /**
     * A negative timeout is treated as zero, which gives a non-blocking check.
     */
    fun await(timeoutMs: Long): Boolean =
        completion.await(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)

    /**
     * Throws IllegalStateException before completion; afterwards it returns the value or rethrows
     * the block's failure.
     */
    fun value(): T = checkNotNull(result).getOrThrow()

    fun onExit(callback: () -> Unit) {
        val runNow = synchronized(callbacks) {
            if (notificationsReady) true else {
                callbacks += callback
                false
            }
        }
        if (runNow) runCatching(callback)
    }

    fun launch() {
        synchronized(this) {
            check(!started)
            started = true
        }
        owner?.workerStarted(this)
        synchronized(active) { active += this }
        // If the pool rejects the task, the worker is completed with that failure so the owner and
        // waiters are released, and the error is rethrown.
        runCatching { executor.execute(::execute) }.onFailure { failure ->
            result = Result.failure(failure)
            complete()
            throw failure
        }
    }

    private fun execute() {
        thread = Thread.currentThread()
        result = runCatching {
            // An interrupt that arrived before the thread was recorded cannot reach it, so it is
            // honored here.
            if (interruptionRequested) throw InterruptedException(
                "Transport worker cancelled before entry"
            )
            if (owner != null) owner.onWorker(block) else block()
        }
        complete()
    }

    private fun complete() {
        thread = null
        bodyExited = true
        runCatching { owner?.workerFinished(this) }
        synchronized(active) { active -= this }
        val pending = synchronized(callbacks) {
            notificationsReady = true
            callbacks.toList().also { callbacks.clear() }
        }
        try {
            pending.forEach { runCatching(it) }
        } finally {
            completion.countDown()
        }
    }

    companion object {
        private val nextObservationId = AtomicLong()
        private val active = Collections.newSetFromMap(IdentityHashMap<TransportWorker<*>, Boolean>())
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "zenvolor-transport-owner").apply { isDaemon = true }
        }

        fun <T> prepare(block: () -> T): TransportWorker<T> =
            TransportWorker(TransportResourceOwner.currentOrNull(), block)

        fun <T> start(block: () -> T): TransportWorker<T> =
            prepare(block).also(TransportWorker<T>::launch)

    }
}
