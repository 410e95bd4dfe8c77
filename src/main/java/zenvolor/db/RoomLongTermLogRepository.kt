/*
 * Stores and queries long-term log entries through a suspending DAO, and each override blocks its
 * caller with runBlocking until the DAO call returns. The gatekeeper goes straight to the base
 * repository and defaults to the free tier.
 */
package zenvolor.db

import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.logging.LongTermLogEntry
import zenvolor.logging.LongTermLogRepository
import kotlinx.coroutines.runBlocking

/**
 * Room-backed [LongTermLogRepository] implementation.
 *
 * The API is synchronous: each call blocks on the suspending DAO via
 * `runBlocking`.
 */
class RoomLongTermLogRepository(
    private val dao: LongTermLogDao,
    gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
) : LongTermLogRepository(gatekeeper) {

    override fun persist(entry: LongTermLogEntry) {
        runBlocking { dao.insert(entry) }
    }

    override fun findBySession(sessionId: String): List<LongTermLogEntry> =
        runBlocking { dao.findBySession(sessionId) }

    override fun findByVehicleProfile(vehicleProfileId: String): List<LongTermLogEntry> =
        runBlocking { dao.findByVehicleProfile(vehicleProfileId) }

    override fun findAll(): List<LongTermLogEntry> =
        runBlocking { dao.getAll() }

    /**
     * True only when the DAO reports at least one removed row, so an unknown id gives false.
     */
    override fun deleteById(entryId: String): Boolean =
        runBlocking { dao.deleteByIdReturningCount(entryId) > 0 }

    override fun pruneOldest(maxEntries: Int): Int = runBlocking {
        val total = dao.count()
        // For example, 120 entries with maxEntries 100 gives overflow 20; a total at or below the
        // cap returns 0.
        val overflow = total - maxEntries
        if (overflow <= 0) {
            0
        } else {
            // The result counts the fetched oldest entries, which are then deleted one at a time
            // by id.
            val doomed = dao.getOldest(overflow)
            for (e in doomed) dao.deleteById(e.entryId)
            doomed.size
        }
    }

    override fun countAll(): Int = runBlocking { dao.count() }
}
