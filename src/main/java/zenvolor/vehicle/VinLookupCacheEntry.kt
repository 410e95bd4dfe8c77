package zenvolor.vehicle

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Zapisany wynik wyszukiwania VIN; [resultJson] może być pusty. */
@Entity(tableName = "vin_lookup_cache")
data class VinLookupCacheEntry(
    @PrimaryKey val cacheKey: String,
    val resultJson: String?,
    val success: Boolean,
    val fetchedAt: Long
)
