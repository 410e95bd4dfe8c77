/*
 * Stores history entries through subclass-supplied lookup and persistence, passing each write
 * through a feature gate and an exception-catching wrapper. createOwnedEntry appends an entry and
 * returns a handle whose sample and close calls re-read the entry by id and rewrite a copy, all
 * under the repository instance's monitor.
 */
package zenvolor.logging

import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper

/** Stores complete history entries; appends are gated by the long-term logging feature. */
abstract class LongTermLogRepository(
    private val gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE)
) {
    abstract fun findAll(): List<LongTermLogEntry>

    @Throws(InterruptedException::class)
    abstract fun findByVehicleProfile(vehicleProfileId: String): List<LongTermLogEntry>

    @Throws(InterruptedException::class)
    abstract fun findBySession(sessionId: String): List<LongTermLogEntry>

    @Synchronized
    fun append(entry: LongTermLogEntry): LongTermLogResult {
        // When the feature is blocked, this returns Blocked without touching storage; the default
        // gatekeeper is built for the FREE tier.
        if (!gatekeeper.isAllowed(ZenvoLorFeature.LONG_TERM_LOGGING)) return LongTermLogResult.Blocked
        return write(entry)
    }

    /**
     * Any exception from persist, including InterruptedException, becomes Failed carrying its
     * message, or a fixed fallback text when the message is null.
     */
    private fun write(entry: LongTermLogEntry): LongTermLogResult = runCatching {
        persist(entry)
        LongTermLogResult.Updated
    }.getOrElse { LongTermLogResult.Failed(it.message ?: "history write failed") }

    /** Appends the entry and returns a handle that updates it under the repository lock. */
    @Synchronized
    internal fun createOwnedEntry(
        entry: LongTermLogEntry,
        retainedLimit: Int
    ): Pair<LongTermLogResult, LongTermEntryPersistence?> {
        val result = append(entry)
        // Without a stored entry, no handle is returned.
        if (result != LongTermLogResult.Updated) return result to null
        val id = entry.entryId
        return result to object : LongTermEntryPersistence {
            override val entryId: String = id
            override suspend fun addSamples(samples: List<LoggedSignalSample>): LongTermLogResult = synchronized(this@LongTermLogRepository) {
                val existing = findAll().firstOrNull { it.entryId == id } ?: return@synchronized LongTermLogResult.NotFound
                // Keeps only the newest retainedLimit samples: with 8 stored, 5 new and a limit of
                // 10, combined holds 10, accepted grows by 5 and pruned by 3.
                val combined = (existing.signalSamples + samples).takeLast(retainedLimit)
                write(existing.copy(
                    signalSamples = combined,
                    totalAcceptedSamples = existing.totalAcceptedSamples + samples.size,
                    totalPrunedSamples = existing.totalPrunedSamples + (existing.signalSamples.size + samples.size - combined.size)
                ))
            }

            override suspend fun close(
                endedAt: Long,
                activeDtcs: List<String>,
                pendingDtcs: List<String>,
                milOn: Boolean
            ): LongTermLogResult = closeExisting(id, endedAt, activeDtcs, pendingDtcs, milOn)
        }
    }

    @Synchronized
    internal fun closeExisting(
        id: String,
        endedAt: Long,
        activeDtcs: List<String>,
        pendingDtcs: List<String>,
        milOn: Boolean
    ): LongTermLogResult {
        val existing = findAll().firstOrNull { it.entryId == id } ?: return LongTermLogResult.NotFound
        // An already closed entry is left unchanged and reported as Updated, so repeated close
        // calls keep the first end time and DTC state.
        if (existing.endedAt != null) return LongTermLogResult.Updated
        return write(existing.copy(
            endedAt = endedAt,
            activeDtcCodes = activeDtcs,
            pendingDtcCodes = pendingDtcs,
            milOn = milOn
        ))
    }

    @Throws(InterruptedException::class)
    protected abstract fun persist(entry: LongTermLogEntry)

    @Throws(InterruptedException::class)
    abstract fun deleteById(entryId: String): Boolean

    @Throws(InterruptedException::class)
    abstract fun pruneOldest(maxEntries: Int): Int

    @Throws(InterruptedException::class)
    abstract fun countAll(): Int
}
