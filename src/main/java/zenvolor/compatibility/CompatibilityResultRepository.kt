package zenvolor.compatibility

import zenvolor.domain.VehicleCategory

/**
 * Repository contract for compatibility result records.
 * Records represent delivered adapter behavior in specific sessions only.
 * No guarantee of compatibility for unrecorded vehicles.
 */
interface CompatibilityResultRepository {

    /** Saves a compatibility record to storage. */
    @Throws(InterruptedException::class)
    fun save(record: CompatibilityRecord)

    /** Returns records matching a specific adapter profile ID, ordered most-recent first. */
    @Throws(InterruptedException::class)
    fun findByAdapter(adapterProfileId: String): List<CompatibilityRecord>

    /** Returns records matching a specific vehicle category, ordered most-recent first. */
    @Throws(InterruptedException::class)
    fun findByVehicleCategory(category: VehicleCategory): List<CompatibilityRecord>

    /** Returns all stored records, most-recent first. */
    @Throws(InterruptedException::class)
    fun findAll(): List<CompatibilityRecord>

    /** Deletes a compatibility record by ID. Returns true if a record was deleted. */
    @Throws(InterruptedException::class)
    fun deleteById(recordId: String): Boolean

    /** Deletes all records older than [CompatibilityRecord.STALE_THRESHOLD_MS]. Returns count deleted. */
    @Throws(InterruptedException::class)
    fun pruneStale(): Int

    /** Caps stored records to [maxRecords], removing oldest first. Returns count removed (0 if already within limit). */
    @Throws(InterruptedException::class)
    fun pruneOldest(maxRecords: Int): Int
}
