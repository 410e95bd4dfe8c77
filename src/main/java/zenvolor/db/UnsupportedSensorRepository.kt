package zenvolor.db

/**
 * Persistent list of the commands a vehicle answered NO DATA to, one record per vehicle and
 * command.
 */
class UnsupportedSensorRepository(private val dao: UnsupportedSensorDao) {

    /** Marks [command] unsupported for [vehicleKey]; marking it again only refreshes the time. */
    suspend fun markNoData(vehicleKey: String, command: String) {
        dao.upsert(
            UnsupportedSensorRecord(
                id = recordId(vehicleKey, command),
                vehicleKey = vehicleKey,
                command = command,
                confirmedAt = System.currentTimeMillis()
            )
        )
    }

    /** Reopens [command] for [vehicleKey]. */
    suspend fun restore(vehicleKey: String, command: String) {
        dao.delete(recordId(vehicleKey, command))
    }

    suspend fun clearAll(vehicleKey: String) {
        dao.deleteAll(vehicleKey)
    }

    private fun recordId(vehicleKey: String, command: String): String = "$vehicleKey|$command"
}

/**
 * Process-wide access point for [UnsupportedSensorRepository], built on [AppDatabase] at first use.
 */
object UnsupportedSensorRepositoryHolder {
    val repository: UnsupportedSensorRepository by lazy {
        UnsupportedSensorRepository(AppDatabase.getDb().unsupportedSensorDao())
    }
}
