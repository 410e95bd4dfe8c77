package zenvolor.db

/**
 * Process-wide access point for [RepeatableUnsupportedRepository], built on
 * [AppDatabase] once it is initialized.
 */
object RepeatableUnsupportedRepositoryHolder {

    @Volatile
    private var repository: RepeatableUnsupportedRepository? = null

    /**
     * No-op until AppDatabase is initialized; once set, the repository is never replaced.
     */
    fun init() {
        if (repository == null && AppDatabase.isInitialized()) {
            repository = RepeatableUnsupportedRepository(AppDatabase.getDb().repeatableUnsupportedDao())
        }
    }

    /**
     * Null until init succeeds.
     */
    fun getRepository(): RepeatableUnsupportedRepository? = repository
}
