/*
 * Adapts the suspending Room DAO to the blocking ReasoningDatabase API by running each call in
 * runBlocking. persist checks the caller's canCommit condition and inserts inside one transaction,
 * and pruneStale counts and then deletes entries older than thirty days.
 */
package zenvolor.db

import androidx.room.withTransaction
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.reasoning.ReasoningDatabase
import zenvolor.reasoning.ReasoningEntry
import kotlinx.coroutines.runBlocking

/**
 * Room-backed implementation of [ReasoningDatabase].
 *
 * Each call blocks the calling thread until the underlying suspending DAO
 * operation completes.
 */
class RoomReasoningDatabase(
    private val database: AppDatabase,
    gate : FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) : ReasoningDatabase(gate) {

    private val dao: ReasoningDao = database.reasoningDao()

    override fun persist(entry: ReasoningEntry, canCommit: () -> Boolean): Boolean =
        runBlocking {
            database.withTransaction {
                // canCommit runs inside the transaction, so the check and the insert happen
                // together; false skips the insert and returns false.
                if (!canCommit()) return@withTransaction false
                dao.insert(entry)
                true
            }
        }

    override fun findByDtc(dtcCode: String, vehicleProfileId: String): ReasoningEntry? =
        runBlocking { dao.findByDtc(dtcCode, vehicleProfileId) }

    override fun findAll(vehicleProfileId: String): List<ReasoningEntry> =
        runBlocking { dao.findAll(vehicleProfileId) }

    override fun pruneStale(): Int =
        runBlocking {
            // 86,400,000 ms is one day, so the cutoff is now minus 2,592,000,000 ms.
            val thirtyDaysAgo = System.currentTimeMillis() - 30L * 86_400_000L
            // The count is taken before deleting and is returned as the pruned total.
            val before = dao.countOlderThan(thirtyDaysAgo)
            dao.deleteOlderThan(thirtyDaysAgo)
            before
        }

    override fun deleteById(entryId: String): Boolean {
        runBlocking { dao.deleteById(entryId) }
        return true
    }
}
