package zenvolor.compatibility

import zenvolor.db.AppDatabase
import zenvolor.db.RoomCompatibilityResultRepository

/**
 * Lazy singleton holder for the Room-backed compatibility result repository.
 * Uses [AppDatabase] singleton — guaranteed single instance.
 */
object CompatibilityResultRepositoryHolder {
    /**
     * Created on first access. Kotlin's default lazy is synchronized, so every caller shares one
     * instance.
     */
    val repository: CompatibilityResultRepository by lazy {
        RoomCompatibilityResultRepository(AppDatabase.getDb().compatibilityDao())
    }
}
