package zenvolor.db

interface RepeatableUnsupportedDao {
  /**
   * Returns null when no record has the given id.
   */
  suspend fun getById(id: String): RepeatableUnsupportedRecord?

  suspend fun getForVehicle(vehicleKey: String): List<RepeatableUnsupportedRecord>

  // Keeps only the newest `keep` records for the vehicle.
  suspend fun pruneToNewest(vehicleKey: String, keep: Int)

  suspend fun upsert(record: RepeatableUnsupportedRecord)
}
