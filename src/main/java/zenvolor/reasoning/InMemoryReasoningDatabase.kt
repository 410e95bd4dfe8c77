/*
 * Holds reasoning entries in a list guarded by the instance lock. persist removes any entry with
 * the same DTC code and vehicle profile id before adding, so each pair keeps one entry. Lookups
 * return snapshotForHistory() results, with findAll sorted newest first.
 */
package zenvolor.reasoning

import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper

class InMemoryReasoningDatabase(
    gate: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) : ReasoningDatabase(gate) {

    private val entries: MutableList<ReasoningEntry> = mutableListOf()

    @Synchronized
    override fun persist(entry: ReasoningEntry, canCommit: () -> Boolean): Boolean {
        // canCommit runs under the lock; if it returns false, the list is left unchanged.
        if (!canCommit()) return false
        // Replace any existing entry for the same DTC + vehicle
        entries.removeAll {
            it.dtcCode == entry.dtcCode && it.vehicleProfileId == entry.vehicleProfileId
        }
        entries.add(entry)
        return true
    }

    @Synchronized
    override fun findByDtc(dtcCode: String, vehicleProfileId: String): ReasoningEntry? =
        entries.lastOrNull { it.dtcCode == dtcCode && it.vehicleProfileId == vehicleProfileId }?.snapshotForHistory()

    @Synchronized
    override fun findAll(vehicleProfileId: String): List<ReasoningEntry> =
        entries
            .filter { it.vehicleProfileId == vehicleProfileId }
            .sortedByDescending { it.createdAt }
            .map { it.snapshotForHistory() }

    @Synchronized
    override fun pruneStale(): Int {
        val before = entries.size
        entries.removeAll { it.isStale }
        // For example, 5 entries with 2 stale leave 3, so this returns 2.
        return before - entries.size
    }

    @Synchronized
    override fun deleteById(entryId: String): Boolean {
        val before = entries.size
        entries.removeAll { it.entryId == entryId }
        // Because sizes are compared, removing several entries sharing an id still returns true.
        return entries.size < before
    }
}
