/*
 * Keeps long-term log entries in a list guarded by the instance monitor, with at most one entry
 * per id. Every read filters or sorts under the lock and returns fresh copies that have their own
 * sample and DTC lists. Pruning keeps the count at a cap by dropping the entries that started
 * earliest.
 */
package zenvolor.logging

import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper

/**
 * Thread-safe in-memory [LongTermLogRepository].
 *
 * Entries are copied (including their sample and DTC lists) on insert **and**
 * on read so callers cannot mutate repository state through retained object
 * references. [findAll] returns entries newest-first by `startedAt`.
 */
open class InMemoryLongTermLogRepository(
    gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE)
) : LongTermLogRepository(gatekeeper) {

    private val entries = mutableListOf<LongTermLogEntry>()

    @Synchronized
    override fun persist(entry: LongTermLogEntry) {
        // The copy is taken before the list changes, so the stored entry never shares the caller's
        // lists.
        val atomic = entry.snapshot()
        // Removing by id before adding turns a repeated persist into a replace.
        entries.removeIf { it.entryId == entry.entryId }
        entries.add(atomic)
    }

    @Synchronized
    override fun findBySession(sessionId: String): List<LongTermLogEntry> =
        entries.filter { it.sessionId == sessionId }.map { it.snapshot() }

    @Synchronized
    override fun findByVehicleProfile(vehicleProfileId: String): List<LongTermLogEntry> =
        entries.filter { it.vehicleProfileId == vehicleProfileId }.map { it.snapshot() }

    @Synchronized
    override fun findAll(): List<LongTermLogEntry> =
        entries.sortedByDescending { it.startedAt }.map { it.snapshot() }

    private fun LongTermLogEntry.snapshot(): LongTermLogEntry = copy(
        signalSamples = ArrayList(signalSamples),
        activeDtcCodes = ArrayList(activeDtcCodes),
        pendingDtcCodes = ArrayList(pendingDtcCodes)
    )

    @Synchronized
    override fun deleteById(entryId: String): Boolean =
        entries.removeIf { it.entryId == entryId }

    @Synchronized
    override fun pruneOldest(maxEntries: Int): Int {
        // For example, 10 entries with maxEntries 7 give an excess of 3, so the 3 earliest by
        // startedAt are chosen.
        val excess = entries.size - maxEntries
        if (excess <= 0) return 0
        val toRemove = entries.sortedBy { it.startedAt }.take(excess)
        entries.removeAll(toRemove.toSet())
        // The count of entries chosen for removal.
        return toRemove.size
    }

    @Synchronized
    override fun countAll(): Int = entries.size
}
