/*
 * Keeps compatibility records in a private list for the life of the process, with every method
 * synchronized on the instance so calls run one at a time. Queries return a new filtered list
 * sorted newest first by recordedAt.
 */
package zenvolor.compatibility

import zenvolor.domain.VehicleCategory

/**
 * In-memory implementation of [CompatibilityResultRepository].
 * Records are kept in memory only and are lost when the process ends.
 * All operations are thread-safe.
 *
 * For persistence across restarts, use [zenvolor.db.RoomCompatibilityResultRepository] instead.
 */
class InMemoryCompatibilityResultRepository : CompatibilityResultRepository {

    /**
     * Kept in insertion order; callers only ever get sorted copies, never this list.
     */
    private val records = mutableListOf<CompatibilityRecord>()

    @Synchronized
    override fun save(record: CompatibilityRecord) {
        records.add(record)
    }

    @Synchronized
    override fun findByAdapter(adapterProfileId: String): List<CompatibilityRecord> =
        records.filter { it.adapterProfileId == adapterProfileId }.sortedByDescending { it.recordedAt }

    @Synchronized
    override fun findByVehicleCategory(category: VehicleCategory): List<CompatibilityRecord> =
        records.filter { it.vehicleCategory == category }.sortedByDescending { it.recordedAt }

    @Synchronized
    override fun findAll(): List<CompatibilityRecord> =
        records.sortedByDescending { it.recordedAt }

    /**
     * Removes every record with a matching ID, so true means at least one was removed.
     */
    @Synchronized
    override fun deleteById(recordId: String): Boolean =
        records.removeAll { it.recordId == recordId }

    @Synchronized
    override fun pruneStale(): Int {
        // Counts by size difference because removeAll only reports whether anything changed;
        // staleness is judged against the current clock.
        val before = records.size
        records.removeAll { it.isStale() }
        return before - records.size
    }

    @Synchronized
    override fun pruneOldest(maxRecords: Int): Int {
        if (records.size <= maxRecords) return 0
        val excess = records.size - maxRecords
        // Earliest recordedAt first, e.g. 12 records with maxRecords 10 selects the two oldest.
        val toRemove = records.sortedBy { it.recordedAt }.take(excess)
        records.removeAll { record -> toRemove.any { it.recordId == record.recordId } }
        return excess
    }
}
