/*
 * Buffers logged signal samples in memory and writes them to the persistence writer in batches,
 * then closes the writer once. Synchronized methods guard the sample list and flags, and the drain
 * mutex keeps flush and close from writing at the same time. Callers add samples, flush when
 * shouldFlush says so, and finish with close, which stops intake, writes what is left and closes
 * the writer.
 */
package zenvolor.logging

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Commercial long-term log: buffered samples drained to the writer in batches,
 * followed by a single closeout.
 * A failed drain or close freezes the session with typed Failed.
 * Background flush cancellation cannot split closeout (closeout uses NonCancellable).
 */
internal class LongTermLogBuffer(
    private val writer: LongTermEntryPersistence,
    private val lifetime: LongTermCommercialLifetime,
    private val flushThreshold: Int = 200,
) {
    /**
     * Serialises flushLocked calls so two drains never write the same snapshot twice.
     */
    private val drain = Mutex()
    private val samples = mutableListOf<LoggedSignalSample>()
    private var closing = false
    /**
     * Set only after a successful writer close; once set, close returns it without writing again.
     */
    private var terminal: LongTermLogResult? = null

    val entryId: String get() = writer.entryId

    @Synchronized
    fun acceptsNewSamples(): Boolean = lifetime.acceptsNewSamples()

    @Synchronized
    fun add(batch: List<LoggedSignalSample>): LongTermLogResult {
        // When the lifetime rejects intake, the whole batch is dropped rather than partly added.
        if (!lifetime.acceptsNewSamples()) return LongTermLogResult.Blocked
        samples.addAll(batch)
        return LongTermLogResult.Updated
    }

    /**
     * With the default threshold of 200, a buffer holding exactly 200 samples reports true.
     */
    @Synchronized
    fun shouldFlush(): Boolean = samples.size >= flushThreshold

    @Synchronized
    fun freeze() {
        closing = true
        lifetime.freeze()
    }

    /**
     * True until the writer has closed, as long as a close was requested, intake has stopped or
     * samples remain.
     */
    @Synchronized
    fun needsCompletion(): Boolean =
        terminal == null &&
            (closing || !lifetime.acceptsNewSamples() || samples.isNotEmpty())

    @Synchronized
    fun bufferedSamples(): List<LoggedSignalSample> = samples.toList()

    @Synchronized
    fun bufferedSampleCount(): Int = samples.size

    suspend fun flush(): LongTermLogResult = drain.withLock {
        flushLocked()
    }

    private suspend fun flushLocked(): LongTermLogResult {
        // The snapshot is a copy, so samples added during the write are not part of this batch.
        val batch = bufferedSamples()
        if (batch.isEmpty()) return LongTermLogResult.Updated
        val result = try {
            writer.addSamples(batch)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failed drain.
            throw e
        } catch (e: Exception) {
            LongTermLogResult.Failed(e.message ?: "drain failed")
        }
        // Example: a batch of 3 is written while 2 more arrive; removing the first 3 leaves the 2
        // new ones. Any other result freezes intake.
        when (result) {
            // Drop only the written prefix; samples added meanwhile stay buffered.
            LongTermLogResult.Updated -> synchronized(this) {
                repeat(batch.size) { samples.removeAt(0) }
            }
            else -> freeze()
        }
        return result
    }

    @Synchronized
    fun requestClose(
        endedAt: Long,
        activeDtcs: List<String>,
        pendingDtcs: List<String>,
        milOn: Boolean,
    ) {
        // Freezing first makes add reject samples from here on.
        freeze()
        lifetime.requestClose(endedAt, activeDtcs, pendingDtcs, milOn)
    }

    suspend fun close(
        endedAt: Long = System.currentTimeMillis(),
        activeDtcs: List<String> = emptyList(),
        pendingDtcs: List<String> = emptyList(),
        milOn: Boolean = false,
    ): LongTermLogResult {
        requestClose(endedAt, activeDtcs, pendingDtcs, milOn)
        val request = lifetime.requestClose(endedAt, activeDtcs, pendingDtcs, milOn)
        // Runs the final drain and the writer close even if the calling coroutine is cancelled.
        val result = withContext(NonCancellable) {
            drain.withLock {
                terminal?.let { return@withContext it }
                val flush = flushLocked()
                // If the final drain fails, the writer is not closed and the failure is returned.
                if (flush != LongTermLogResult.Updated) return@withContext flush
                val closed = try {
                    writer.close(
                        request.endedAt,
                        request.activeDtcs,
                        request.pendingDtcs,
                        request.milOn,
                    )
                } catch (e: Exception) {
                    LongTermLogResult.Failed(e.message ?: "close failed")
                }
                if (closed == LongTermLogResult.Updated) {
                    terminal = closed
                }
                closed
            }
        }
        // Reports the outcome to the lifetime, whether it succeeded or failed.
        lifetime.recordCompletion(result)
        return result
    }
}
