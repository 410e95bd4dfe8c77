/*
 * Saves, reads and removes cached VIN lookup results by cacheKey. Saving an entry whose key
 * already exists overwrites that row instead of adding a second one.
 */
package zenvolor.vehicle

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface VinLookupCacheDao {
    @Upsert
    suspend fun save(entry: VinLookupCacheEntry)

    @Query("SELECT * FROM vin_lookup_cache WHERE cacheKey = :cacheKey")
    suspend fun get(cacheKey: String): VinLookupCacheEntry?

    @Query("DELETE FROM vin_lookup_cache WHERE cacheKey = :cacheKey")
    suspend fun delete(cacheKey: String)
}
