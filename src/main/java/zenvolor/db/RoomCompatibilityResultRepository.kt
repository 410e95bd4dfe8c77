/*
 * Adapts a suspend-based DAO to a blocking repository interface: every method wraps its DAO calls
 * in runBlocking, so the caller's thread waits until the database work finishes. Reads return
 * records newest first by recordedAt, sorted in memory after the DAO returns. Deletion methods
 * report how much was removed using counts or fetched lists taken around the delete calls.
 */
package zenvolor.db

import zenvolor.compatibility.CompatibilityRecord
import zenvolor.compatibility.CompatibilityResultRepository
import zenvolor.domain.VehicleCategory
import kotlinx.coroutines.runBlocking

/**
 * Room-backed implementation of [CompatibilityResultRepository].
 *
 * Bridges the synchronous [CompatibilityResultRepository] contract to the
 * suspend-based Room DAO via [runBlocking].
 *
 * @param dao DAO providing suspend-function database operations.
 */
class RoomCompatibilityResultRepository(
    private val dao: CompatibilityDao
) : CompatibilityResultRepository {

    override fun save(record: CompatibilityRecord) {
        runBlocking {
            dao.insert(record)
        }
    }

    override fun findByAdapter(adapterProfileId: String): List<CompatibilityRecord> {
        return runBlocking {
            dao.findByAdapter(adapterProfileId)
        }.sortedByDescending { it.recordedAt }
    }

    override fun findByVehicleCategory(category: VehicleCategory): List<CompatibilityRecord> {
        return runBlocking {
            // Loads every row and filters by category here, so the cost grows with the whole table
            // rather than with the number of matches.
            dao.getAll()
        }.filter { it.vehicleCategory == category }
            .sortedByDescending { it.recordedAt }
    }

    override fun findAll(): List<CompatibilityRecord> {
        return runBlocking {
            dao.getAll()
        }.sortedByDescending { it.recordedAt }
    }

    override fun deleteById(recordId: String): Boolean {
        return runBlocking {
            val countBefore = dao.count()
            dao.deleteById(recordId)
            // True only when a row matched and was removed.
            dao.count() < countBefore
        }
    }

    override fun pruneStale(): Int {
        return runBlocking {
            // Records older than seven days are stale.
            val cutoffMs = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
            // The cutoff is now minus 604,800,000 ms. The count is taken before deleting and
            // returned as the number pruned.
            val countBefore = dao.countOlderThan(cutoffMs)
            dao.deleteOlderThan(cutoffMs)
            countBefore
        }
    }

    override fun pruneOldest(maxRecords: Int): Int {
        return runBlocking {
            val totalCount = dao.count()
            // For example, 120 rows with maxRecords 100 give an excess of 20. An excess of zero or
            // less returns 0 without deleting anything.
            val excess = totalCount - maxRecords
            if (excess <= 0) return@runBlocking 0

            val toDelete = dao.getOldest(excess)
            for (record in toDelete) {
                // The oldest excess rows are removed one at a time by id, and the size of the
                // fetched list is returned as the pruned count.
                dao.deleteById(record.recordId)
            }
            toDelete.size
        }
    }
}
