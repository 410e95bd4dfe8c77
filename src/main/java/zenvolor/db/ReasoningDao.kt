/*
 * Declares suspending calls to insert reasoning entries, list or look them up per vehicle profile,
 * and count or delete them by id or age cutoff.
 */
package zenvolor.db

import zenvolor.reasoning.ReasoningEntry

interface ReasoningDao {

    suspend fun insert(entry: ReasoningEntry)

    suspend fun findAll(vehicleProfileId: String): List<ReasoningEntry>

    suspend fun findByDtc(dtcCode: String, vehicleProfileId: String): ReasoningEntry?

    suspend fun deleteOlderThan(cutoff: Long)

    suspend fun countOlderThan(cutoff: Long): Int

    suspend fun deleteById(id: String)
}
