/*
 * Tracks long-term log entries. Each start is admitted through the gatekeeper, creates a persisted
 * entry and registers an in-memory buffer keyed by entry id. Sample batches go through that
 * buffer, which is flushed after an accepted batch and closed after a rejected one. The buffer map
 * is guarded by the instance lock, and a buffer leaves it only when its close reports Updated, so
 * a failed close keeps blocking new starts.
 */
package zenvolor.logging

import zenvolor.entitlement.FeatureGatekeeper
import java.util.UUID

/**
 * maxEntries caps how many stored entries remain after pruning at start; maxRetainedSamples is
 * passed to the repository when an entry is created.
 */
class LongTermLogService(private val gatekeeper: FeatureGatekeeper, private val repository: LongTermLogRepository, private val maxEntries: Int = 500, private val maxRetainedSamples: Int = 50_000) {
    /**
     * Insertion order makes pendingCompletion return the oldest buffer that still needs
     * completion.
     */
    private val buffers = linkedMapOf<String, LongTermLogBuffer>()
    internal fun prepareStart(): LongTermCommercialLifetime? = LongTermCommercialLifetime.admit(gatekeeper)
    fun startEntry(sessionId: String, vehicleProfileId: String, adapterProfileId: String, isMotorcycleBeta: Boolean = false): LongTermLogResult {
        // A null lifetime means admission failed, which is reported as Blocked without touching
        // the repository.
        val lifetime = prepareStart() ?: return LongTermLogResult.Blocked
        return startPrepared(lifetime, sessionId, vehicleProfileId, adapterProfileId, isMotorcycleBeta)
    }

    @Synchronized internal fun startPrepared(lifetime: LongTermCommercialLifetime, sessionId: String, vehicleProfileId: String, adapterProfileId: String, isMotorcycleBeta: Boolean): LongTermLogResult {
        if (!lifetime.acceptsNewSamples()) return LongTermLogResult.Blocked
        if (pendingCompletion() != null) return LongTermLogResult.Failed("Previous entry requires drain/close recovery")
        val now = System.currentTimeMillis()
        // The id joins start time, session id and a random UUID, for example ltlog_42_s1_ followed
        // by the UUID.
        val entry = LongTermLogEntry("ltlog_${now}_${sessionId}_${UUID.randomUUID()}", sessionId, now, null, emptyList(), emptyList(), emptyList(), false, vehicleProfileId, adapterProfileId, isMotorcycleBeta)
        val (result, persistence) = repository.createOwnedEntry(entry, maxRetainedSamples)
        // A missing persistence handle means creation failed, so the lifetime is frozen and the
        // repository's result is returned unchanged.
        if (persistence == null) { lifetime.freeze(); return result }
        val buffer = LongTermLogBuffer(persistence, lifetime)
        buffers[entry.entryId] = buffer
        // This re-checks after registration; if the lifetime no longer accepts samples, the new
        // buffer is closed and released, and a clean close is reported as Blocked.
        if (!lifetime.acceptsNewSamples()) {
            val closeResult = kotlinx.coroutines.runBlocking { buffer.close() }
            releaseClosed(buffer, closeResult)
            return if (closeResult == LongTermLogResult.Updated) LongTermLogResult.Blocked else closeResult
        }
        // Pruning runs only when the count exceeds maxEntries; an exception freezes the lifetime
        // and gives Failed, while the buffer stays registered.
        return runCatching { if (repository.countAll() > maxEntries) repository.pruneOldest(maxEntries); LongTermLogResult.EntryStarted(entry.entryId) }.getOrElse { lifetime.freeze(); LongTermLogResult.Failed(it.message ?: "entry budget failed") }
    }

    @Synchronized internal fun bufferFor(id: String): LongTermLogBuffer? = buffers[id]
    @Synchronized internal fun pendingCompletion(): LongTermLogBuffer? = buffers.values.firstOrNull { it.needsCompletion() }
    /**
     * The buffer is removed only when the map still holds this same instance.
     */
    @Synchronized internal fun releaseClosed(buffer: LongTermLogBuffer, result: LongTermLogResult) { if (result == LongTermLogResult.Updated && buffers[buffer.entryId] === buffer) buffers.remove(buffer.entryId) }
    /**
     * Unknown ids give Blocked; after a rejected batch, the batch result is returned if the close
     * succeeds, otherwise the close failure is returned.
     */
    @Throws(InterruptedException::class)
    fun addSamples(entryId: String, samples: List<LoggedSignalSample>): LongTermLogResult = bufferFor(entryId)?.let { b -> val r = b.add(samples); if (r != LongTermLogResult.Updated) { val failure = kotlinx.coroutines.runBlocking { b.close() }; releaseClosed(b, failure); if (failure == LongTermLogResult.Updated) r else failure } else kotlinx.coroutines.runBlocking { b.flush() } } ?: LongTermLogResult.Blocked
    /**
     * Without a live buffer, the repository closes the stored entry directly.
     */
    @Throws(InterruptedException::class)
    fun closeEntry(entryId: String, endedAt: Long = System.currentTimeMillis(), activeDtcs: List<String> = emptyList(), pendingDtcs: List<String> = emptyList(), milOn: Boolean = false): LongTermLogResult = bufferFor(entryId)?.let { b -> kotlinx.coroutines.runBlocking { b.close(endedAt, activeDtcs, pendingDtcs, milOn) }.also { releaseClosed(b, it) } } ?: repository.closeExisting(entryId, endedAt, activeDtcs, pendingDtcs, milOn)
    val all: List<LongTermLogEntry> get() = repository.findAll()
}
